/*
 * Runs one background sync pass that drains the chat queue, syncs the catalog, drains the
 * attachment queue and hydrates the file catalog. All four steps run in that order with the same
 * stored token. Their results are then folded into one WorkManager result.
 */
package online.zenlevik.app.sync

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import online.zenlevik.app.ZenlevikApp

class SyncWorker(
    appContext: Context,
    params: WorkerParameters
) : Worker(appContext, params) {
    override fun doWork(): Result {
        // Assumes the application class is ZenlevikApp; any other Application throws
        // ClassCastException.
        val app = applicationContext as ZenlevikApp
        // The token is read once. Every step runs even when an earlier one already reported that
        // authentication is required.
        val token = app.tokenStore.token
        val chatResult = app.chatQueue.drain(app.apiClient, token)
        val catalogOutcome = app.catalogStore.runBackgroundSync(app.apiClient, token)
        val attachmentResult = app.attachmentQueue.drain(app.apiClient, token)
        val hydrationOutcome = app.fileCatalog.hydrate(app.apiClient, token)

        // The checks are ordered by priority. An auth requirement from any step fails the run
        // without a retry. Otherwise any retry request wins, then a catalog Failure. For example,
        // a catalog Failure together with a chat retry yields retry.
        return when {
            chatResult.authRequired ||
                attachmentResult.authRequired ||
                hydrationOutcome.authRequired ||
                catalogOutcome is SyncCycleOutcome.AuthRequired -> Result.failure()
            catalogOutcome is SyncCycleOutcome.Retry ||
                chatResult.retry ||
                attachmentResult.retry ||
                hydrationOutcome.retry -> Result.retry()
            catalogOutcome is SyncCycleOutcome.Failure -> Result.failure()
            else -> Result.success()
        }
    }
}
