/*
 * Renders a control panel for a FolderSyncManager: the user picks a folder through the system
 * document-tree picker, starts or stops syncing, and watches live counters and a status line. The
 * manager is the source of truth: its current values seed local Compose state once, and its
 * onStatusChanged callback pushes later changes into that state. Start and Stop only call into the
 * manager, and the buttons and the status pill change when the manager reports back. Picking a
 * folder is the one path that writes local state directly, right after handing the folder to the
 * manager.
 */
package store.cloudiva.android.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.documentfile.provider.DocumentFile
import store.cloudiva.android.sync.FolderSyncManager
import store.cloudiva.android.ui.CloudivaTokens

/**
 * Takes the manager as its only input and keeps no state of its own beyond mirrors of the
 * manager's values, so the screen can be recreated and will show whatever the manager currently
 * holds.
 */
@Composable
fun FolderSyncScreen(syncManager: FolderSyncManager) {
    val context = LocalContext.current

    // Each mirror reads the manager once, on first composition; from then on only the status
    // callback or the folder picker updates it.
    val folderName = remember { mutableStateOf(syncManager.watchedFolderName) }
    val folderUri = remember { mutableStateOf<Uri?>(syncManager.watchedFolderUri) }
    val isStopped = remember { mutableStateOf(syncManager.isSyncStopped) }
    val totalSynced = remember { mutableStateOf(syncManager.totalSyncedCount) }
    val dedupedCount = remember { mutableStateOf(syncManager.deduplicatedCount) }
    val statusLog = remember { mutableStateOf(syncManager.statusMessage) }

    // Keyed on syncManager, so the callback is reinstalled if a different manager instance is
    // passed and removed when the screen leaves composition.
    DisposableEffect(syncManager) {
        // The second callback argument is ignored; the folder URI, the stopped flag and the
        // deduplicated count are read from the manager's properties instead. Name, synced count
        // and message come from the arguments. Each assignment triggers recomposition of only the
        // parts that read that state.
        syncManager.onStatusChanged = { name, _, synced, message ->
            folderName.value = name
            folderUri.value = syncManager.watchedFolderUri
            isStopped.value = syncManager.isSyncStopped
            totalSynced.value = synced
            statusLog.value = message
            dedupedCount.value = syncManager.deduplicatedCount
        }
        // onStatusChanged holds a single listener, so this screen replaces any earlier one and
        // sets it back to null on dispose. That keeps the manager from writing into state of a
        // screen that is gone.
        onDispose { syncManager.onStatusChanged = null }
    }

    // OpenDocumentTree returns a tree URI for the chosen directory, or null when the user backs
    // out. On null nothing changes.
    val folderPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri != null) {
            // The persistable grant lets the manager keep reading and writing the tree after the
            // app restarts. Without it, access lasts only as long as the current grant.
            try {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (e: Exception) {
                // A failed grant is only logged. The folder is still handed to the manager below,
                // so sync may work for now but lose access later.
                e.printStackTrace()
            }

            // fromTreeUri or its name can be null, for example when the provider gives no display
            // name. In that case the fixed label is stored and shown instead.
            val docFile = DocumentFile.fromTreeUri(context, uri)
            val dirName = docFile?.name ?: "Selected Directory"

            // The manager is updated first, then the mirrors are set directly, because no status
            // callback is relied on here to refresh the card.
            syncManager.setWatchedFolder(uri, dirName)
            folderName.value = dirName
            folderUri.value = uri
            isStopped.value = true // Don't auto start, let user click Start Sync
            Toast.makeText(context, "Folder set to $dirName. Tap 'Start Sync' to begin.", Toast.LENGTH_SHORT).show()
        }
    }

    // Start needs both a stopped engine and a chosen folder. For example, with a folder set and
    // sync running this is false; with sync stopped but no folder it is also false.
    val startEnabled = isStopped.value && folderUri.value != null

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CloudivaTokens.bg)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = CloudivaTokens.cardBg),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, CloudivaTokens.border, RoundedCornerShape(20.dp))
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(
                            "Cloud Sync Engine",
                            color = CloudivaTokens.ink,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "Sovereign Home Deduplication & Streaming",
                            color = CloudivaTokens.muted,
                            fontSize = 11.sp
                        )
                    }

                    // The pill only reflects isStopped: amber "PAUSED" when stopped, green
                    // "WATCHING LIVE" otherwise. It does not check whether a folder is set.
                    Surface(
                        color = if (isStopped.value) Color(0xFFFEF3C7) else Color(0xFFD1FAE5),
                        shape = RoundedCornerShape(50)
                    ) {
                        Text(
                            text = if (isStopped.value) "PAUSED" else "WATCHING LIVE",
                            color = if (isStopped.value) Color(0xFFBD472C) else Color(0xFF2E7D32),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                }

                HorizontalDivider(color = CloudivaTokens.border)

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "CURRENTLY SYNCED DIRECTORY",
                        color = CloudivaTokens.muted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, CloudivaTokens.border, RoundedCornerShape(14.dp)),
                        shape = RoundedCornerShape(14.dp),
                        color = CloudivaTokens.soft
                    ) {
                        Row(
                            modifier = Modifier.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "📁",
                                modifier = Modifier.padding(end = 12.dp),
                                fontSize = 22.sp
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                // folderName is nullable until a folder has been chosen. maxLines
                                // = 1 keeps long directory names from pushing the Change button
                                // out of the row.
                                Text(
                                    text = folderName.value ?: "No folder selected",
                                    color = CloudivaTokens.ink,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 14.sp,
                                    maxLines = 1
                                )
                                // This only tests whether a URI is stored. It does not check that
                                // the permission is still valid.
                                Text(
                                    text = if (folderUri.value != null) "Linked successfully" else "Not set intent URI",
                                    color = CloudivaTokens.muted,
                                    fontSize = 11.sp
                                )
                            }
                            // Passing null opens the picker with no suggested starting location.
                            // The result goes to the launcher callback above.
                            TextButton(
                                onClick = { folderPickerLauncher.launch(null) },
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                            ) {
                                Text(
                                    text = "Change",
                                    color = CloudivaTokens.purple,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = CloudivaTokens.soft,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Row(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "›",
                            color = CloudivaTokens.purple,
                            modifier = Modifier.padding(end = 8.dp),
                            fontWeight = FontWeight.Bold
                        )
                        // Shows the manager's latest message verbatim, so its length and wording
                        // depend entirely on what the manager reports.
                        Text(
                            text = statusLog.value,
                            color = CloudivaTokens.ink,
                            fontSize = 11.sp,
                            lineHeight = 16.sp
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The gradient is drawn by the modifier behind a transparent container, and
                    // only while enabled. When disabled, the plain soft container colour shows
                    // instead. Clicking does not flip isStopped here; the button disables itself
                    // only after the manager calls onStatusChanged.
                    Button(
                        onClick = { syncManager.startSync() },
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .then(if (startEnabled) Modifier.background(CloudivaTokens.brandGradient, RoundedCornerShape(50)) else Modifier),
                        enabled = startEnabled,
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (startEnabled) Color.Transparent else CloudivaTokens.soft,
                            contentColor = Color.White,
                            disabledContainerColor = CloudivaTokens.soft,
                            disabledContentColor = CloudivaTokens.muted
                        )
                    ) {
                        Text("Start Sync")
                    }

                    // Enabled only while running, so Start and Stop are never both enabled. With
                    // no folder and sync stopped, both are disabled. The content colour and border
                    // follow the same flag so the disabled look matches.
                    OutlinedButton(
                        onClick = { syncManager.stopSync() },
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        enabled = !isStopped.value,
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = if (!isStopped.value) CloudivaTokens.danger else CloudivaTokens.muted,
                        ),
                        border = BorderStroke(
                            1.5.dp,
                            if (!isStopped.value) CloudivaTokens.danger else CloudivaTokens.border
                        )
                    ) {
                        Text("Stop Sync")
                    }
                }
            }
        }

        // Both stat cards use weight(1f), so they split the row width evenly whatever their
        // numbers are.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Card(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = CloudivaTokens.cardBg),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, CloudivaTokens.border, RoundedCornerShape(20.dp))
                        .padding(16.dp)
                ) {
                    Text(
                        text = "Files in Vault",
                        color = CloudivaTokens.muted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Comes from the synced argument of the last status callback, or the manager's
                    // total at first composition.
                    Text(
                        text = totalSynced.value.toString(),
                        color = CloudivaTokens.purple,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Card(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = CloudivaTokens.cardBg),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, CloudivaTokens.border, RoundedCornerShape(20.dp))
                        .padding(16.dp)
                ) {
                    Text(
                        text = "Deduplicated",
                        color = CloudivaTokens.muted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Read from manager.deduplicatedCount on each callback, not from a callback
                    // argument. It changes only when the manager reports some status change.
                    Text(
                        text = dedupedCount.value.toString(),
                        color = CloudivaTokens.orange,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
