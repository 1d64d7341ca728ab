/*
 * Queues a single run of SyncWorker as unique work under a fixed name. The run waits for a
 * connected network. When the worker returns retry, WorkManager reschedules it with exponential
 * backoff starting at 30 seconds.
 */
package online.zenlevik.app.sync

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object SyncScheduler {
    const val UNIQUE_WORK_NAME = "zenlevik_sync"

    fun enqueue(context: Context, replace: Boolean = false) {
        val appContext = context.applicationContext
        val manager = WorkManager.getInstance(appContext)
        // KEEP leaves an already pending or running sync in place and drops this request. REPLACE
        // cancels that sync and queues this one.
        val policy = if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
        manager.enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            policy,
            OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }
}
