/*
 * Holds one synced file's path, size, timestamp, hash and record time.
 */
package store.cloudiva.android.sync

data class SyncRecord(
    val relativePath: String,
    val fileSize: Long,
    val lastModified: Long,
    val sha256Hash: String,
    val syncedAt: Long = System.currentTimeMillis()
)
