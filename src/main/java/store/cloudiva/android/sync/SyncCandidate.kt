package store.cloudiva.android.sync

import android.net.Uri

/**
 * A local file considered for sync.
 */
data class SyncCandidate(
    val name: String,
    val size: Long,
    val lastModified: Long,
    val uri: Uri,
    val mimeType: String,
    val relativePath: String
)
