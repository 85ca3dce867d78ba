/*
 * Shows a compact sync status strip: a small spinner while the sync manager reports scanning,
 * otherwise an info icon, then the current status message. The message lives in a MutableState the
 * caller creates and writes, so each status update re-runs the row. The scanning flag is only read
 * while the row is being composed.
 */
package store.cloudiva.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import store.cloudiva.android.sync.FolderSyncManager
import store.cloudiva.android.ui.CloudivaTokens

/**
 * Sync status row showing current sync state with icon and text.
 */
class FolderSyncStatusRow(
    private val syncManager: FolderSyncManager,
    private val statusText: MutableState<String>
) {
    /**
     * Reading statusText.value below subscribes this row to that state, so each new status
     * recomposes it and checks isScanning again.
     */
    @Composable
    fun Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Unless isScanning is itself Compose state, flipping it alone does not swap the
            // spinner and the icon; the switch shows on the next recomposition, such as one caused
            // by a new status message.
            if (syncManager.isScanning) {
                // The spinner and the icon are both 16dp, so swapping one for the other keeps the
                // text in the same place.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = CloudivaTokens.purple,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    Icons.Default.Info,
                    contentDescription = "Status",
                    tint = CloudivaTokens.purple,
                    modifier = Modifier.size(16.dp)
                )
            }
            // Long messages stop at two lines and end with an ellipsis, so the row's height stays
            // bounded.
            Text(
                statusText.value,
                fontSize = 12.sp,
                color = CloudivaTokens.ink,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
