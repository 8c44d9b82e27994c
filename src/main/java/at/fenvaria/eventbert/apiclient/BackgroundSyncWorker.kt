package at.fenvaria.eventbert.apiclient

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs hourly while the app is in the background (MyApplication enqueues it in onStop): an
 * incremental full sync, which brings styling and menu up to date and runs the syncs that push
 * messages have flagged meanwhile. The work waits for the outcome; a failed sync is retried.
 */
class BackgroundSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (SyncManager.fullSyncInProgress) return Result.success()
        val done = CountDownLatch(1)
        var success = false
        val callback = object : FullSyncCallback {
            override fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
                success = true
                done.countDown()
            }

            override fun onFullSyncFailure(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) =
                done.countDown()
        }
        SyncManager.registerFullSyncCallback(callback)
        SyncManager.startFullSync(applicationContext)
        done.await(10, TimeUnit.MINUTES)
        SyncManager.deregisterFullSyncCallback(callback)
        return if (success) Result.success() else Result.retry()
    }
}
