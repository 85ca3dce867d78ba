/*
 * Keeps one user-picked document-tree folder in step with a cloud vault, through a single shared
 * instance. The folder URI, its display name and the stopped flag live in SharedPreferences, while
 * scan progress and counters live in memory. startSync, stopSync and setWatchedFolder switch that
 * state. triggerFolderScan launches an IO coroutine running performScanAndUpload, which lists the
 * tree with collectFiles, hashes each file, skips those the ledger reports as synced and sends the
 * rest to syncToCloudVault. Every status change reaches onStatusChanged on the main thread through
 * notifyStatusChanged, and a scan runs only after login, folder selection and startSync.
 */
package store.cloudiva.android.sync

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.documentfile.provider.DocumentFile

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import store.cloudiva.android.supabase.SupabaseClient
import store.cloudiva.android.utils.NotificationHelper

/**
 * The constructor is private, so all callers share the one instance from getInstance and with it
 * the scan state and callbacks.
 */
class FolderSyncManager private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val ledger = SyncLedger.getInstance(context)
    private val notificationHelper = NotificationHelper(context)
    private val supabaseClient = SupabaseClient.getInstance(context)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Blocks a second concurrent scan in triggerFolderScan. It is cleared by stopSync, by
     * setWatchedFolder or by the scan job's finally block.
     */
    var isScanning = false
        private set

    var statusMessage = "Sync Idle"
        private set

    /**
     * Seeded from the ledger at construction and re-read from it after each recorded sync, so it
     * counts ledger entries rather than files seen this session.
     */
    var totalSyncedCount = ledger.totalSyncedCount()
        private set

    /**
     * Held only in memory, so it starts again at zero for every new instance.
     */
    var deduplicatedCount = 0
        private set

    /**
     * Written on the caller's thread and read from the IO coroutine. It also stops the
     * collectFiles walk, which never checks the job's own state.
     */
    @Volatile
    private var cancelRequested = false
    private var activeJob: Job? = null

    // Callback when a file sync succeeds or status changes
    var onFileSynced: ((fileName: String, isDedupe: Boolean) -> Unit)? = null
    /**
     * Always invoked on the main thread, because notifyStatusChanged posts it there.
     */
    var onStatusChanged: ((folderName: String?, isSyncActive: Boolean, totalFiles: Int, status: String) -> Unit)? = null

    // State persisted in shared preferences
    var isSyncStopped: Boolean
        get() = prefs.getBoolean(KEY_SYNC_STOPPED, true)
        set(value) = prefs.edit().putBoolean(KEY_SYNC_STOPPED, value).apply()

    /**
     * Parsed again on each read. It is null when no URI is stored or when parsing throws.
     */
    val watchedFolderUri: Uri?
        get() {
            val uriStr = prefs.getString(KEY_FOLDER_URI, null) ?: return null
            return try { Uri.parse(uriStr) } catch (e: Exception) { null }
        }

    val watchedFolderName: String?
        get() = prefs.getString(KEY_FOLDER_NAME, null)

    val isAuthenticated: Boolean
        get() = supabaseClient.isAuthenticated

    // Initial status (sync stays stopped while not logged in)
    init {
        // An unwritten stopped flag reads as true, so a fresh install starts paused. Being logged
        // out also stores true, so a later login still needs startSync.
        if (!isAuthenticated) {
            isSyncStopped = true
            statusMessage = "Please log in to start syncing"
        } else if (watchedFolderUri != null) {
            statusMessage = if (isSyncStopped) "Sync paused — tap 'Start Sync'" else "Ready to sync"
        } else {
            statusMessage = "Select a folder to sync"
        }
    }

    /**
     * Refuses to start without a login or a folder. Clearing cancelRequested here matters because
     * a leftover true would end the scan at its first check.
     */
    fun startSync() {
        if (!isAuthenticated) {
            statusMessage = "Please log in to start syncing"
            isSyncStopped = true
            notifyStatusChanged()
            return
        }
        if (watchedFolderUri == null) {
            statusMessage = "No folder selected. Please select a folder first."
            notifyStatusChanged()
            return
        }
        // This must come before triggerFolderScan, which returns early while the stopped flag is
        // set.
        isSyncStopped = false
        cancelRequested = false
        statusMessage = "Sync Active"
        notifyStatusChanged()
        triggerFolderScan()
    }

    /**
     * Clears isScanning directly so a new scan can start at once. The cancelled job's finally
     * block leaves the flag alone while it is no longer active.
     */
    fun stopSync() {
        isSyncStopped = true
        cancelRequested = true
        activeJob?.cancel()
        activeJob = null
        isScanning = false
        statusMessage = "Sync Paused by User"
        notifyStatusChanged()
    }

    fun setWatchedFolder(newUri: Uri, displayName: String) {
        Log.i(TAG, "Changing folder to: $displayName ($newUri)")
        
        // Stop any current scan
        cancelRequested = true
        // The old scan is cancelled first so it cannot keep uploading from the previous folder
        // after the URI changes.
        activeJob?.cancel()
        activeJob = null
        isScanning = false
        
        // Existing folder persistent permissions release
        val oldUri = watchedFolderUri
        // The grant is released only when the folder really changes. Re-selecting the same tree
        // keeps its permission, and a failed release is only logged.
        if (oldUri != null && oldUri != newUri) {
            try {
                context.contentResolver.releasePersistableUriPermission(
                    oldUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                Log.i(TAG, "Released persistable URI permission for old directory: $oldUri")
            } catch (e: Exception) {
                Log.w(TAG, "Could not release previous persistable URI permission: ${e.message}")
            }
        }
        
        // Save locally
        prefs.edit()
            .putString(KEY_FOLDER_URI, newUri.toString())
            .putString(KEY_FOLDER_NAME, displayName)
            .apply()

        // The backend binding runs in its own coroutine and does not delay the return. When
        // registerDevice returns null, the model string is used as the device id.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val model = "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}"
                val devId = supabaseClient.registerDevice(model, "android")
                supabaseClient.bindDeviceSyncFolder(devId ?: model, newUri.toString(), displayName)
            } catch (e: Exception) {
                Log.w(TAG, "Folder rebinding on backend failed: ${e.message}")
            }
        }

        // Folder changed, wait for user to explicitly choose "Start Sync"
        isSyncStopped = true
        // A new folder always leaves sync stopped, so the user has to call startSync again.
        statusMessage = "Folder set: $displayName. Awaiting 'Start Sync'..."
        notifyStatusChanged()
    }

    /**
     * The checks run in this order: stopped, logged in, folder set, already scanning. Only the
     * last one returns without updating the status.
     */
    fun triggerFolderScan() {
        if (isSyncStopped) {
            statusMessage = "Sync is paused"
            notifyStatusChanged()
            return
        }
        if (!isAuthenticated) {
            statusMessage = "Please log in to sync"
            notifyStatusChanged()
            return
        }
        val uri = watchedFolderUri ?: run {
            statusMessage = "Select a folder to sync"
            notifyStatusChanged()
            return
        }

        if (isScanning) return

        isScanning = true
        cancelRequested = false
        statusMessage = "Scanning folder..."
        notifyStatusChanged()

        // The job is kept so that stopSync and setWatchedFolder can cancel it.
        activeJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                performScanAndUpload(uri)
            } catch (e: kotlinx.coroutines.CancellationException) {
                Log.i(TAG, "Scan job cancelled cleanly.")
                // This status is sent out by the finally block below.
                statusMessage = "Sync paused"
            } catch (e: Exception) {
                Log.e(TAG, "Scan failed: ${e.message}", e)
                statusMessage = "Sync error: ${e.message ?: "Unknown error"}"
            } finally {
                // Cleared on every exit path but cancellation, so a failed scan never blocks the
                // next trigger. Whoever cancels clears it, and a newer scan may hold it by now.
                if (isActive) isScanning = false
                notifyStatusChanged()
            }
        }
    }

    /**
     * Runs the full pass on IO. Any exception it throws is turned into the error status in
     * triggerFolderScan.
     */
    private suspend fun performScanAndUpload(treeUri: Uri) = withContext(Dispatchers.IO) {
        val rootDir = DocumentFile.fromTreeUri(context, treeUri)
        // Returns early when the tree cannot be opened or read, for example after the permission
        // was revoked. The caller's finally still clears isScanning.
        if (rootDir == null || !rootDir.canRead()) {
            statusMessage = "Cannot read folder permissions"
            notifyStatusChanged()
            return@withContext
        }

        // Register device and bind folder on backend
        val model = "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}"
        // Registers the device and binds the folder again on every scan, not only when the folder
        // is set.
        val devId = supabaseClient.registerDevice(model, "android")
        watchedFolderUri?.let { uri ->
            supabaseClient.bindDeviceSyncFolder(
                deviceId = devId ?: model,
                folderUri = uri.toString(),
                folderName = watchedFolderName ?: "Android Folder"
            )
        }

        val pendingFiles = mutableListOf<SyncCandidate>()
        // The whole tree is listed before any upload starts, so pendingFiles.size can serve as the
        // total in progress notifications.
        collectFiles(rootDir, "", pendingFiles)

        if (cancelRequested || isSyncStopped) return@withContext

        var uploadedInSession = 0
        var dedupedInSession = 0
        var quotaReached = false

        for (candidate in pendingFiles) {
            // Checked before each file, so a stop takes effect between files and never partway
            // through an upload.
            if (cancelRequested || isSyncStopped || !isActive) {
                Log.i(TAG, "Aborting scan due to cancellation or stop request.")
                break
            }

            // 1. Calculate SHA-256 hash
            val sha256 = computeSha256(candidate.uri) ?: continue

            // 2. Check local ledger (to perform incremental updates)
            if (ledger.isSynced(candidate.relativePath, candidate.size, candidate.lastModified)) {
                // Already synced, skip
                continue
            }

            // Checked again after hashing, which may take a while for large files.
            if (cancelRequested || isSyncStopped || !isActive) break

            // Update status message
            statusMessage = "Syncing: ${candidate.name}..."
            notifyStatusChanged()

            // 3. Perform Sync to Cloudiva Cloud Vault (with Deduplication)
            val syncResult = supabaseClient.syncToCloudVault(
                fileUri = candidate.uri,
                sha256 = sha256,
                size = candidate.size,
                fileName = candidate.name,
                mimeType = candidate.mimeType,
                deviceName = model,
                deviceId = devId,
                folderName = watchedFolderName ?: "Android Folder"
            )

            // A deduplicated file still gets a ledger entry, so the next scan skips it. It counts
            // toward dedupedInSession and deduplicatedCount but shows no upload progress
            // notification.
            if (syncResult.deduplicated) {
                Log.i(TAG, "Deduplication: ${candidate.name} matched hash $sha256 across Home vault.")
                // Record in local ledger to skip exact-same metadata next time
                ledger.recordSync(candidate.relativePath, candidate.size, candidate.lastModified, sha256)
                
                dedupedInSession++
                deduplicatedCount++
                totalSyncedCount = ledger.totalSyncedCount()
                withContext(Dispatchers.Main) {
                    onFileSynced?.invoke(candidate.name, true)
                }
                continue
            }

            // Success is read from the message text or from a returned record. Failures are not
            // recorded, so that file is tried again on the next scan.
            if (syncResult.message.contains("Uploaded") || syncResult.fileRecord != null) {
                // Record in local ledger
                ledger.recordSync(candidate.relativePath, candidate.size, candidate.lastModified, sha256)
                
                uploadedInSession++
                totalSyncedCount = ledger.totalSyncedCount()
                withContext(Dispatchers.Main) {
                    onFileSynced?.invoke(candidate.name, false)
                    notificationHelper.showSyncProgress(candidate.name, uploadedInSession, pendingFiles.size)
                }
            } else {
                Log.w(TAG, "File sync status for ${candidate.name}: ${syncResult.message}")
                // Any message that contains "quota", ignoring case, ends the whole pass. Other
                // failures just move on to the next file.
                if (syncResult.message.contains("quota", ignoreCase = true)) {
                    statusMessage = syncResult.message
                    notifyStatusChanged()
                    quotaReached = true
                    break
                }
            }
        }

        // Shown even when the loop ended early on stop or quota. A quota message stays the
        // status.
        notificationHelper.showSyncComplete(uploadedInSession, dedupedInSession)
        
        // Three uploads and one dedupe give "Sync complete: 3 uploaded, 1 deduplicated". A pass
        // that changed nothing while sync is still running reports the ledger count as up to date.
        if (!quotaReached && (uploadedInSession > 0 || dedupedInSession > 0)) {
            statusMessage = "Sync complete: $uploadedInSession uploaded, $dedupedInSession deduplicated"
        } else if (!quotaReached && !isSyncStopped) {
            statusMessage = "Up to date ($totalSyncedCount files in cloud)"
        }
        notifyStatusChanged()
    }

    /**
     * Walks the tree depth-first and fills the list in place. It stops as soon as a cancel or stop
     * is seen, which leaves the list partial.
     */
    private fun collectFiles(dir: DocumentFile, relativeParent: String, list: MutableList<SyncCandidate>) {
        if (cancelRequested || isSyncStopped) return
        for (file in dir.listFiles()) {
            if (cancelRequested || isSyncStopped) return
            val name = file.name ?: continue
            // Hidden names, .tmp files and .crdownload files are skipped, and a skipped hidden
            // directory drops its whole subtree.
            if (name.startsWith(".") || name.endsWith(".tmp") || name.endsWith(".crdownload")) continue

            // A file a.jpg inside Camera under DCIM becomes "DCIM/Camera/a.jpg". This path keys
            // the ledger.
            val relPath = if (relativeParent.isEmpty()) name else "$relativeParent/$name"

            if (file.isDirectory) {
                collectFiles(file, relPath, list)
            } else if (file.isFile) {
                list.add(
                    SyncCandidate(
                        name = name,
                        size = file.length(),
                        lastModified = file.lastModified(),
                        uri = file.uri,
                        mimeType = file.type ?: "application/octet-stream",
                        relativePath = relPath
                    )
                )
            }
        }
    }

    /**
     * Streams the content in 64 KiB chunks, so large files are never held in memory. Any exception
     * gives null, and the loop then skips the file for this pass.
     */
    private fun computeSha256(uri: Uri): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            context.contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(65536)
                var read: Int
                while (input.read(buffer).also { read = it } != -1) {
                    digest.update(buffer, 0, read)
                }
            }
            val hashBytes = digest.digest()
            // Gives 64 lowercase hex characters, two for each of the 32 digest bytes.
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "SHA-256 computation error for $uri", e)
            null
        }
    }

    /**
     * The fields are read when the posted block runs, not when it is queued, so quick successive
     * calls may all report the latest state. Sync counts as active only when it is not stopped and
     * a folder is set.
     */
    private fun notifyStatusChanged() {
        mainHandler.post {
            onStatusChanged?.invoke(
                watchedFolderName,
                !isSyncStopped && watchedFolderUri != null,
                totalSyncedCount,
                statusMessage
            )
        }
    }

    companion object {
        const val TAG = "FolderSync"
        const val PREFS_NAME = "cloudiva_sync_prefs"
        const val KEY_FOLDER_URI = "watched_folder_uri"
        const val KEY_FOLDER_NAME = "watched_folder_name"
        const val KEY_SYNC_STOPPED = "sync_stopped"

        @Volatile
        private var INSTANCE: FolderSyncManager? = null

        /**
         * Uses double-checked locking on the volatile field, so at most one instance is built. It
         * keeps the application context rather than the caller's.
         */
        fun getInstance(context: Context): FolderSyncManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FolderSyncManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
