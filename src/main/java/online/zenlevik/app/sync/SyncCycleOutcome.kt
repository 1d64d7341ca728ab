/*
 * Outcome of a catalog sync pass. SyncWorker turns AuthRequired and Failure into a failed run and
 * Retry into a retry.
 */
package online.zenlevik.app.sync

sealed class SyncCycleOutcome {
    data object Success : SyncCycleOutcome()
    data object AuthRequired : SyncCycleOutcome()
    data class Retry(val message: String) : SyncCycleOutcome()
    data class Failure(val message: String) : SyncCycleOutcome()
}
