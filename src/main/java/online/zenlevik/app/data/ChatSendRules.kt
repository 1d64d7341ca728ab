/*
 * Maps the HTTP status of a chat send to a queue action: 2xx sent, 401 auth, 403, 404 and 422
 * error, and anything else, 409 included, retried.
 */
package online.zenlevik.app.data

object ChatSendRules {
    enum class Decision {
        MARK_SENT,
        RETRY,
        MARK_ERROR,
        AUTH,
    }

    fun decide(httpStatus: Int): Decision =
        when {
            httpStatus in 200..299 -> Decision.MARK_SENT
            httpStatus == 409 -> Decision.RETRY
            httpStatus == 401 -> Decision.AUTH
            httpStatus == 422 || httpStatus == 403 || httpStatus == 404 -> Decision.MARK_ERROR
            else -> Decision.RETRY
        }
}
