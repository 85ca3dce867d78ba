/*
 * Posts sync status notifications on one low-importance channel that the constructor registers.
 * Repeated showSyncProgress calls share a fixed ID, so each replaces the previous bar;
 * showSyncComplete or cancelProgress then removes it, and the summary uses a second ID so it can
 * stay after the bar is gone.
 */
package store.cloudiva.android.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import store.cloudiva.android.R

class NotificationHelper(private val context: Context) {

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val CHANNEL_ID = "cloudiva_sync_channel"
        /**
         * Fixed IDs let later notify and cancel calls reach the same entry.
         */
        const val NOTIFICATION_ID_PROGRESS = 1001
        const val NOTIFICATION_ID_COMPLETE = 1002
    }

    /**
     * Runs on every construction; registering an existing channel ID again does not add a
     * duplicate channel.
     */
    init {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.sync_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = context.getString(R.string.sync_channel_desc)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * With current 3 and total 10 the bar shows 30 percent; ongoing keeps it from being swiped
     * away until cancelled.
     */
    fun showSyncProgress(fileName: String, current: Int, total: Int) {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("☁️ Syncing to Cloudiva Cloud...")
            .setContentText("Uploading: $fileName ($current/$total)")
            .setProgress(total, current, false)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        notificationManager.notify(NOTIFICATION_ID_PROGRESS, builder.build())
    }

    fun showSyncComplete(uploadedCount: Int, skippedCount: Int) {
        notificationManager.cancel(NOTIFICATION_ID_PROGRESS)

        // When both counts are zero, the bar is removed and nothing new is shown.
        if (uploadedCount > 0 || skippedCount > 0) {
            val summary = "Backed up $uploadedCount file(s) • $skippedCount deduplicated"
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle("✓ Cloudiva Vault Up to Date")
                .setContentText(summary)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

            notificationManager.notify(NOTIFICATION_ID_COMPLETE, builder.build())
        }
    }

    fun cancelProgress() {
        notificationManager.cancel(NOTIFICATION_ID_PROGRESS)
    }
}
