package store.cloudiva.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import store.cloudiva.android.sync.FolderSyncManager

/**
 * Disposable effect to cleanup sync callback on composable unmount.
 */
class SyncStatusDisposable(
    private val syncManager: FolderSyncManager
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition; it replaces the status callback with null.
     */
    override fun dispose() {
        syncManager.onStatusChanged = null
    }
}
