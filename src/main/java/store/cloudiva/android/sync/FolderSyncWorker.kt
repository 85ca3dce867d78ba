/*
 * Runs a background WorkManager job that asks the shared FolderSyncManager to scan the watched
 * folder, skipping the scan when sync is stopped, the user is not authenticated or no folder is
 * set.
 */
package store.cloudiva.android.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class FolderSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val manager = FolderSyncManager.getInstance(applicationContext)
        
        // If sync is paused by user, completely bypass background scan
        if (manager.isSyncStopped) {
            Log.d("FolderSyncWorker", "Sync is paused by user. Skipping background scan.")
            return Result.success()
        }

        if (!manager.isAuthenticated || manager.watchedFolderUri == null) {
            return Result.success()
        }

        return try {
            Log.d("FolderSyncWorker", "Executing periodic background folder sync...")
            manager.triggerFolderScan()
            Result.success()
        } catch (e: Exception) {
            Log.e("FolderSyncWorker", "Background folder sync failed: ${e.message}", e)
            // A thrown exception returns retry so WorkManager reruns the job later, while the
            // skipped cases return success and are not retried.
            Result.retry()
        }
    }
}
