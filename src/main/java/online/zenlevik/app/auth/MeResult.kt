package online.zenlevik.app.auth

/**
 * Holds a success flag, optional profile fields or message, and an HTTP code that defaults to 0.
 */
data class MeResult(
    val ok: Boolean,
    val email: String? = null,
    val name: String? = null,
    val message: String? = null,
    val httpCode: Int = 0,
)
