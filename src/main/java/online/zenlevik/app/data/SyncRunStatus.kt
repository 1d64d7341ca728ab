/*
 * String values stored in SyncMetaEntity.syncStatus; ALL collects all five constants.
 */
package online.zenlevik.app.data

object SyncRunStatus {
    const val IDLE = "idle"
    const val RUNNING = "running"
    const val OK = "ok"
    const val AUTH_REQUIRED = "auth_required"
    const val ERROR = "error"
    val ALL = setOf(IDLE, RUNNING, OK, AUTH_REQUIRED, ERROR)
}
