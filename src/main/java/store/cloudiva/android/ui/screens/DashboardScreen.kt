/*
 * Lays out the Dashboard tab as a padded column on the app background: a heading, a tagline and
 * two tappable cards. Each card only calls the callback it is given, so the caller does the actual
 * tab switch.
 */
package store.cloudiva.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import store.cloudiva.android.ui.CloudivaTokens

/**
 * First tab: a greeting and shortcuts to the Files and My PC tabs.
 */
@Composable
fun DashboardScreen(
    onNavigateToFiles: () -> Unit,
    onNavigateToSync: () -> Unit
) {
    // spacedBy puts 16 dp between the heading lines and the cards, and the padding keeps them off
    // the screen edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CloudivaTokens.bg)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Welcome back", color = CloudivaTokens.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Your files, safe in your home vault.", color = CloudivaTokens.muted, fontSize = 12.sp)
        // These card titles are the texts the tests click, for example Sync a Folder in
        // MainTabsTest, so renaming one means changing the tests too.
        DashboardCard("Browse Files", "Open and download what is in your vault", onNavigateToFiles)
        DashboardCard("Sync a Folder", "Back up a folder from this device", onNavigateToSync)
    }
}

@Composable
private fun DashboardCard(title: String, subtitle: String, onClick: () -> Unit) {
    // With the onClick overload of Card, the whole card is a single click target that includes its
    // inner padding.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = CloudivaTokens.cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The 20 dp padding sits inside the card, so taps on it still count as clicks.
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = CloudivaTokens.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = CloudivaTokens.muted, fontSize = 12.sp)
        }
    }
}
