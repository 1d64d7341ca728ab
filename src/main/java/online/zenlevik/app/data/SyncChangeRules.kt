/*
 * Decides from versions and delete flags whether an incoming server change should be applied
 * locally.
 */
package online.zenlevik.app.data

object SyncChangeRules {
    fun shouldApply(
        localVersion: Int?,
        changeVersion: Int,
        deleted: Boolean,
        locallyDeleted: Boolean
    ): Boolean {
        if (changeVersion < 1) return false
        return when {
            // For a row not known locally, only non-deletes are applied.
            localVersion == null -> !deleted
            changeVersion < localVersion -> false
            changeVersion > localVersion -> true
            else -> deleted && !locallyDeleted
        }
    }
}
