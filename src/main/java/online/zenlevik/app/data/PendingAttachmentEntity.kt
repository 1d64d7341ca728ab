package online.zenlevik.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Upload tracking for an attachment file and its link to a parent entity.
 *
 * Status values (stored as strings): PENDING, UPLOADING, UPLOADED, BINDING.
 */
@Entity(
    tableName = "pending_attachments",
    indices = [Index("entityType", "entityUuid")],
)
/**
 * A row must keep the same sha256 and familyId after upload, because findUploadedByHash reuses
 * serverFileId across rows with the same values.
 */
data class PendingAttachmentEntity(
    @PrimaryKey
    val attachmentId: String,
    val localPath: String,
    // Content hash of the local file.
    val sha256: String,
    val mimeType: String,
    val familyId: Long,
    // Identifies the parent entity the attachment is linked to.
    val entityType: String,
    val entityUuid: String,
    val role: String,
    val serverFileId: Long? = null,
    val serverLinkId: Long? = null,
    val status: String,
    val lastErrorCode: String? = null,
    val createdAt: String,
)
