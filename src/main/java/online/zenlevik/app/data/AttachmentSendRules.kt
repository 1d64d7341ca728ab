package online.zenlevik.app.data

/**
 * Правила отправки вложений.
 * - 2xx: успех.
 * - 401: сессия истекла — ждать входа, не переводить в ERROR.
 * - 409: повторить позже.
 * - 403/404/422: ошибка.
 * - Остальные коды: повторить.
 */
object AttachmentSendRules {

  enum class Phase {
    UPLOAD,
    BIND,
  }

  enum class Decision {
    SUCCESS,
    RETRY,
    ERROR,
    AUTH,
  }

  /**
   * 401 maps to AUTH, not ERROR, so the item waits for sign-in; any unlisted code, including 5xx
   * and 3xx, is retried.
   */
  fun decide(httpStatus: Int): Decision =
    when {
      httpStatus in 200..299 -> Decision.SUCCESS
      httpStatus == 401 -> Decision.AUTH
      httpStatus == 409 -> Decision.RETRY
      httpStatus == 422 -> Decision.ERROR
      httpStatus == 403 -> Decision.ERROR
      httpStatus == 404 -> Decision.ERROR
      else -> Decision.RETRY
    }

  fun errorStatus(phase: Phase): String =
    when (phase) {
      Phase.UPLOAD -> AttachmentStatus.ERROR_UPLOAD
      Phase.BIND -> AttachmentStatus.ERROR_BIND
    }

  /**
   * Any type other than PLACE, including unknown ones, gets the gallery role.
   */
  fun defaultRole(entityType: String): String =
    if (entityType == AttachmentEntityType.PLACE) "storage_photo" else "gallery_photo"

  fun isAllowedEntityType(entityType: String): Boolean =
    entityType == AttachmentEntityType.THING || entityType == AttachmentEntityType.PLACE

  /**
   * Matching ignores case; unknown types fall back to "bin" instead of failing.
   */
  fun extensionForMime(mimeType: String): String =
    when (mimeType.lowercase()) {
      "image/jpeg", "image/jpg" -> "jpg"
      "image/png" -> "png"
      "image/webp" -> "webp"
      else -> "bin"
    }

  /**
   * Повторять WorkManager-задачу, если:
   * - был retryable HTTP в этом прогоне;
   * - иначе, если не ждём появления сущности и остались вложения для отправки.
   */
  fun shouldRetryWorkManager(
    httpRetry: Boolean,
    waitingForEntity: Boolean,
    remainingDrainable: Int,
  ): Boolean {
    // An HTTP retry wins even while waiting for an entity; with no retry and no wait, zero
    // remaining items ends the work.
    if (httpRetry) return true
    if (waitingForEntity) return false
    return remainingDrainable > 0
  }
}
