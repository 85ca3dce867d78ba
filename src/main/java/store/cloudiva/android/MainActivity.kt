/*
 * Entry screen that obtains the shared SupabaseClient and FolderSyncManager singletons, schedules
 * FolderSyncWorker every 15 minutes, asks for media and notification permissions, and shows
 * MainAppScreen in a Material theme built from CloudivaTokens colors. Both lateinit fields are set
 * in onCreate before the permission request is launched, so the permission callback can safely
 * read syncManager. When the user answers the prompt, a folder scan starts only if the manager
 * reports a signed-in user and sync has not been stopped.
 */
package store.cloudiva.android

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import store.cloudiva.android.supabase.SupabaseClient
import store.cloudiva.android.sync.FolderSyncManager
import store.cloudiva.android.sync.FolderSyncWorker
import store.cloudiva.android.ui.CloudivaTokens
import store.cloudiva.android.ui.screens.MainAppScreen

class MainActivity : ComponentActivity() {

    companion object {
        const val TAG = "CloudivaMain"
    }

    lateinit var supabaseClient: SupabaseClient
    lateinit var syncManager: FolderSyncManager

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. The callback runs whatever the user granted or denied,
     * and only logs the result map.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        Log.d(TAG, "Permissions result: $permissions")
        if (syncManager.isAuthenticated) {
            if (!syncManager.isSyncStopped) {
                syncManager.triggerFolderScan()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supabaseClient = SupabaseClient.getInstance(this)
        syncManager = FolderSyncManager.getInstance(this)

        // The background scan is scheduled once; KEEP leaves an existing schedule as it is.
        if (!WorkManager.isInitialized()) WorkManager.initialize(applicationContext, Configuration.Builder().build())
        // The unique name "folder_sync" makes the KEEP policy apply, so calling onCreate again
        // (for example on recreation) never stacks a second periodic schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "folder_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<FolderSyncWorker>(15, TimeUnit.MINUTES).build()
        )

        requestRequiredPermissions()

        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = CloudivaTokens.purple,
                    secondary = CloudivaTokens.blue,
                    tertiary = CloudivaTokens.pink,
                    background = CloudivaTokens.bg,
                    onBackground = CloudivaTokens.ink,
                    surface = CloudivaTokens.cardBg,
                    onSurface = CloudivaTokens.ink,
                    surfaceVariant = CloudivaTokens.soft
                )
            ) {
                MainAppScreen(
                    supabaseClient = supabaseClient,
                    syncManager = syncManager
                )
            }
        }
    }

    private fun requestRequiredPermissions() {
        val permissionsToRequest = mutableListOf<String>()
        // Android 13 replaced broad storage read access with per-media-type permissions and added
        // a runtime notification permission. Older versions need only READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES)
            permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO)
            permissionsToRequest.add(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // Launched on every onCreate. Permissions that are already granted come back in the result
        // map without a prompt, so the callback, and with it a possible folder scan, still runs.
        permissionLauncher.launch(permissionsToRequest.toTypedArray())
    }
}
