/*
 * Upper-case string constants for outbox row status.
 */
package online.zenlevik.app.data

object OutboxStatus {
    const val PENDING = "PENDING"
    const val SYNCING = "SYNCING"
    const val SYNCED = "SYNCED"
    const val CONFLICT = "CONFLICT"
    const val ERROR = "ERROR"

    /**
     * Every status except SYNCED counts as open.
     */
    val OPEN = setOf(PENDING, SYNCING, CONFLICT, ERROR)
}
