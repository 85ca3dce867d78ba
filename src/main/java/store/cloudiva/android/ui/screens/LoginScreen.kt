package store.cloudiva.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import store.cloudiva.android.supabase.SupabaseClient
import store.cloudiva.android.ui.CloudivaTokens

@Composable
fun LoginScreen(
    supabaseClient: SupabaseClient,
    onLoginSuccess: () -> Unit
) {
    // remember (not rememberSaveable) keeps these only across recomposition, so a configuration
    // change such as rotation resets the typed number, password and flags.
    var mobileNumber by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isWhatsAppConsentChecked by remember { mutableStateOf(false) }
    var isPasswordVisible by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    var showSettingsDialog by remember { mutableStateOf(false) }
    // Both start at zero and are remembered so they survive recomposition.
    var forceSyncUiConfigClicks by remember { mutableIntStateOf(0) }
    var lastForceSyncClickTime by remember { mutableLongStateOf(0L) }

    // Coroutines launched here are cancelled when LoginScreen leaves composition, so work started
    // from the card does not outlive the screen.
    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CloudivaTokens.bg_0d7),
        contentAlignment = Alignment.Center,
    ) {
        // Centered card at 92% width, radius 20, soft 2dp elevation.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = CloudivaTokens.cardBg_0d7),
            shape = RoundedCornerShape(20.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            // Receives the current values rather than the state holders, so the card can read
            // these fields but cannot assign back to them.
            LoginScreenCardContent(
                coroutineScope,
                supabaseClient,
                onLoginSuccess,
                lastForceSyncClickTime,
                forceSyncUiConfigClicks,
                isLoading,
                errorMessage,
                isWhatsAppConsentChecked,
                mobileNumber,
                password,
                isPasswordVisible,
                showSettingsDialog
            )
        }
    }

    // Drawn outside the Box so it is not laid out inside the card.
    if (showSettingsDialog) {
        // Seeded from the client each time the dialog enters composition. Closing the dialog drops
        // this state, so reopening shows the client's current URL and any unconfirmed edits are
        // lost.
        var tempBackendUrl by remember { mutableStateOf(supabaseClient.backendBaseUrl) }
        AlertDialog(
            onDismissRequest = { showSettingsDialog = false },
            title = {
                DialogTitle()
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "Set backend server URL for local emulator or custom domain:",
                        color = CloudivaTokens.muted_0d7,
                        fontSize = 12.sp
                    )
                    // Edits stay local to tempBackendUrl. The client's backendBaseUrl changes only
                    // through the confirm button; dismissing or tapping outside keeps the old
                    // value.
                    OutlinedTextField(
                        value = tempBackendUrl,
                        onValueChange = { tempBackendUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { BackendUrlLabel() },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = CloudivaTokens.ink_0d7,
                            unfocusedTextColor = CloudivaTokens.ink_0d7,
                            focusedBorderColor = CloudivaTokens.purple_0d7
                        )
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        supabaseClient.backendBaseUrl = tempBackendUrl
                        showSettingsDialog = false
                    },
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(containerColor = CloudivaTokens.purple_0d7)
                ) {
                    ConfirmButtonLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showSettingsDialog = false }) {
                    DismissButtonLabel()
                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = CloudivaTokens.cardBg_0d7,
        )
    }
}
