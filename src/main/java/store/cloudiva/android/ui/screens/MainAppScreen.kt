/*
 * Keeps the user on a sign-in screen until authenticated, then shows a three-tab shell with a top
 * bar and a bottom navigation bar. One remembered boolean, seeded from the client's signed-in
 * state, chooses between the login screen and the Scaffold. A successful login sets it to true,
 * and the logout action sets it to false after stopping sync and signing out. One remembered
 * integer index drives both which bottom item is highlighted and which screen fills the body, and
 * the dashboard's navigation callbacks can set it too. Both values live only in composition, so
 * the tab falls back to 0 whenever this composable is created again.
 */
package store.cloudiva.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import store.cloudiva.android.supabase.SupabaseClient
import store.cloudiva.android.sync.FolderSyncManager
import store.cloudiva.android.ui.CloudivaTokens

/**
 * Main App Screen - shows the login screen until authenticated,
 * then navigation with Dashboard, Files, and My PC sync
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainAppScreen(
    supabaseClient: SupabaseClient,
    syncManager: FolderSyncManager
) {
    // The remember block reads supabaseClient.isAuthenticated only on first composition, so later
    // changes inside the client are not picked up here. From then on, only the login callback and
    // the logout button change this flag.
    var isAuthenticated by remember { mutableStateOf(supabaseClient.isAuthenticated) }
    // The index means 0 for Dashboard, 1 for Files and 2 for My PC. The when block below has no
    // else branch, so any other value would leave the body empty.
    var selectedTab by remember { mutableIntStateOf(0) }

    // While signed out, LoginScreen replaces the whole screen, so neither the top bar nor the
    // bottom bar is shown until onLoginSuccess sets the flag.
    if (!isAuthenticated) {
        LoginScreen(
            supabaseClient = supabaseClient,
            onLoginSuccess = { isAuthenticated = true }
        )
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            "Cloudiva",
                            color = CloudivaTokens.ink
                        )
                    },
                    actions = {
                        // Profile button in top bar
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = CloudivaTokens.soft,
                            modifier = Modifier
                                .border(1.dp, CloudivaTokens.border, RoundedCornerShape(50))
                                .padding(end = 4.dp)
                        ) {
                            // The surrounding Surface uses RoundedCornerShape(50), a 50 percent
                            // corner radius. Its fill and its matching border therefore form a
                            // capsule around this icon-and-label row.
                            Row(
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                IconButton(onClick = {}) {
                                    Icon(
                                        Icons.Default.AccountCircle,
                                        "Profile",
                                        tint = CloudivaTokens.purple,
                                        modifier = Modifier.size(36.dp)
                                    )
                                }
                                Text(
                                    "Admin",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = CloudivaTokens.purple
                                )
                            }
                        }
                        IconButton(onClick = {
                            syncManager.stopSync()
                            supabaseClient.signOut()
                            isAuthenticated = false
                        }) {
                            // The enclosing button calls stopSync before signOut, so the sync
                            // manager is stopped while the session still exists. It clears
                            // isAuthenticated last, and that change recomposes straight into
                            // LoginScreen.
                            Icon(Icons.Default.Logout, "Logout", tint = CloudivaTokens.danger)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = CloudivaTokens.cardBg
                    )
                )
            },
            bottomBar = {
                NavigationBar(
                    containerColor = CloudivaTokens.cardBg,
                    contentColor = CloudivaTokens.ink,
                ) {
                    // Each item's index must match a branch of the when block below. For example,
                    // tapping Files stores 1, which marks the item at 131 as selected and makes
                    // the body render FileBrowserScreen. All three items share the same color set,
                    // so only the selected flag tells them apart visually.
                    NavigationBarItem(
                        selected = selectedTab == 0,
                        onClick = { selectedTab = 0 },
                        icon = { Icon(Icons.Default.Dashboard, "Dashboard") },
                        label = { Text("Dashboard") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = CloudivaTokens.purple,
                            selectedTextColor = CloudivaTokens.purple,
                            indicatorColor = CloudivaTokens.soft,
                            unselectedIconColor = CloudivaTokens.muted,
                            unselectedTextColor = CloudivaTokens.muted,
                        ),
                    )
                    // If an item is added or reordered, its selected check, its onClick value and
                    // the matching when branch must all change together.
                    NavigationBarItem(
                        selected = selectedTab == 1,
                        onClick = { selectedTab = 1 },
                        icon = { Icon(Icons.Default.Folder, "Files") },
                        label = { Text("Files") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = CloudivaTokens.purple,
                            selectedTextColor = CloudivaTokens.purple,
                            indicatorColor = CloudivaTokens.soft,
                            unselectedIconColor = CloudivaTokens.muted,
                            unselectedTextColor = CloudivaTokens.muted,
                        ),
                    )
                    NavigationBarItem(
                        selected = selectedTab == 2,
                        onClick = { selectedTab = 2 },
                        icon = { Icon(Icons.Default.Computer, "My PC") },
                        label = { Text("My PC") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = CloudivaTokens.purple,
                            selectedTextColor = CloudivaTokens.purple,
                            indicatorColor = CloudivaTokens.soft,
                            unselectedIconColor = CloudivaTokens.muted,
                            unselectedTextColor = CloudivaTokens.muted,
                        ),
                    )
                }
            }
        ) { paddingValues ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .background(CloudivaTokens.bg),
            ) {
                // Both the bottom bar and the dashboard callbacks write to selectedTab, so this
                // branch is the single place that maps the index to a screen.
                when (selectedTab) {
                    // These callbacks set the same indices as the bottom bar items, so the bar's
                    // highlight follows when the dashboard jumps to Files or My PC.
                    0 -> DashboardScreen(
                        onNavigateToFiles = { selectedTab = 1 },
                        onNavigateToSync = { selectedTab = 2 },
                    )
                    1 -> FileBrowserScreen(supabaseClient = supabaseClient)
                    // This is the same syncManager instance that the logout button stops, so sync
                    // started from this screen is halted on sign-out.
                    2 -> FolderSyncScreen(syncManager = syncManager)
                }
            }
        }
    }
}
