/*
 * Shows the Files tab. A LaunchedEffect keyed on a retry counter fetches the vault through the
 * client, and the layout then shows one of four states: a spinner, an error with Retry, an empty
 * note, or a scrollable list of rows. Each row's download button launches a coroutine in the
 * composition's scope. That coroutine writes the content into the app-specific Downloads directory
 * and reports the outcome as a Toast. formatSize renders sizes in 1024-based units.
 */
package store.cloudiva.android.ui.screens

import android.content.Context
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch
import store.cloudiva.android.supabase.SupabaseClient
import store.cloudiva.android.supabase.SupabaseFileRecord
import store.cloudiva.android.ui.CloudivaTokens

/**
 * The signed-in user's vault, loaded off the main thread each time the tab opens or Retry is
 * tapped, with a download action per file.
 */
@Composable
fun FileBrowserScreen(supabaseClient: SupabaseClient) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var files by remember { mutableStateOf<List<SupabaseFileRecord>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Bumping this counter is the only way to reload while the screen stays composed; a fresh
    // composition, such as returning to the tab, starts again at 0 and loads anew.
    var loadAttempt by remember { mutableIntStateOf(0) }

    // The effect restarts whenever loadAttempt changes and is cancelled when the screen leaves
    // composition.
    LaunchedEffect(loadAttempt) {
        isLoading = true
        errorMessage = null
        try {
            // On failure, files keeps its previous value, but the error branch hides it.
            files = supabaseClient.fetchVaultFiles()
        } catch (e: Exception) {
            errorMessage = "Could not load your vault: ${e.message}"
        }
        // Reached after a success or a caught failure, so the spinner stops once the fetch returns
        // or throws.
        isLoading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CloudivaTokens.bg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("My Vault", color = CloudivaTokens.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The order of the branches matters: loading wins over a stale error, and an error is
        // shown before an empty or stale list.
        when {
            isLoading -> CircularProgressIndicator(color = CloudivaTokens.purple)
            errorMessage != null -> {
                Text(errorMessage.orEmpty(), color = CloudivaTokens.danger, fontSize = 12.sp)
                // A new key restarts the LaunchedEffect, which clears the error and shows the
                // spinner again.
                TextButton(onClick = { loadAttempt++ }) {
                    Text("Retry", color = CloudivaTokens.purple, fontWeight = FontWeight.Bold)
                }
            }
            files.isEmpty() -> Text("Your vault is empty. Sync a folder to back up files.", color = CloudivaTokens.muted, fontSize = 12.sp)
            else -> Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                files.forEach { record ->
                    FileRow(record) {
                        /**
                         * The download belongs to the screen's scope, so leaving the tab cancels
                         * it; taps on several rows run their downloads side by side.
                         */
                        coroutineScope.launch {
                            // The success flag is ignored, and only the message is shown.
                            downloadToDownloads(context, supabaseClient, record) { _, message ->
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FileRow(record: SupabaseFileRecord, onDownload: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CloudivaTokens.cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column whatever width the icon button leaves, and a long
            // name is clipped at one line instead of pushing the button away.
            Column(modifier = Modifier.weight(1f)) {
                Text(record.originalFilename, color = CloudivaTokens.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(
                    "${formatSize(record.fileSize)} • ${record.deviceName} • ${record.folderPath ?: "No folder"}",
                    color = CloudivaTokens.muted,
                    fontSize = 11.sp
                )
            }
            IconButton(onClick = onDownload) {
                // The content description is also the label the tests click: Download followed by
                // the file name.
                Icon(Icons.Default.Download, "Download ${record.originalFilename}", tint = CloudivaTokens.purple)
            }
        }
    }
}

/**
 * Thresholds are powers of 1024: 1023 gives "1023 B", 1536 gives "1.5 KB", and 5242880 gives "5.0
 * MB". format uses the default locale, so the decimal separator can be a comma.
 */
private fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}

/**
 * Saves the record's content under the app's Downloads folder and reports the outcome.
 */
private suspend fun downloadToDownloads(
    context: Context,
    supabaseClient: SupabaseClient,
    record: SupabaseFileRecord,
    onResult: (Boolean, String) -> Unit
) {
    try {
        // getExternalFilesDir returns null when shared storage is unavailable; that case becomes
        // an IOException and is reported like any other failure.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IOException("Downloads folder is not available")
        // The file is named after originalFilename, so downloading a second file with the same
        // name overwrites the first.
        supabaseClient.downloadFile(record, File(dir, record.originalFilename))
        onResult(true, "Saved ${record.originalFilename} to Downloads")
    } catch (e: Exception) {
        reportDownloadFailure(onResult, e)
    }
}

/**
 * Reports failure as false plus a message; a null exception message appears as "null" in the text.
 */
private fun reportDownloadFailure(onResult: (Boolean, String) -> Unit, e: Exception) {
    onResult(false, "Download failed: ${e.message}")
}
