/*
 * String states for queued attachments. AttachmentSendRules.errorStatus maps a failed phase to one
 * of the two ERROR values.
 */
package online.zenlevik.app.data

/** Статусы локальной очереди вложений. */
object AttachmentStatus {
  const val PENDING = "PENDING"
  const val UPLOADING = "UPLOADING"
  const val UPLOADED = "UPLOADED"
  const val BINDING = "BINDING"
  const val DONE = "DONE"
  const val ERROR_UPLOAD = "ERROR_UPLOAD"
  const val ERROR_BIND = "ERROR_BIND"
}
