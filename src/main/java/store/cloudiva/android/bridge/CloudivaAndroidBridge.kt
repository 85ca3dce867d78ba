/*
 * Exposes sync and sign-out controls to JavaScript in a WebView. Each annotated method delegates
 * directly to the FolderSyncManager or SupabaseClient singleton obtained at construction. These
 * methods are invoked on the WebView's bridge thread, not the main thread.
 */
package store.cloudiva.android.bridge

import android.content.Context
import android.webkit.JavascriptInterface
import store.cloudiva.android.supabase.SupabaseClient
import store.cloudiva.android.sync.FolderSyncManager

class CloudivaAndroidBridge(private val context: Context) {
    private val syncManager = FolderSyncManager.getInstance(context)
    private val supabaseClient = SupabaseClient.getInstance(context)

    @JavascriptInterface
    fun logout() {
        // Sync is stopped first, then the session is cleared.
        syncManager.stopSync()
        supabaseClient.signOut()
    }

    @JavascriptInterface
    fun triggerSync() {
        syncManager.triggerFolderScan()
    }

    @JavascriptInterface
    fun startSync() {
        syncManager.startSync()
    }

    @JavascriptInterface
    fun stopSync() {
        syncManager.stopSync()
    }

    @JavascriptInterface
    fun isSyncStopped(): Boolean {
        return syncManager.isSyncStopped
    }
}
