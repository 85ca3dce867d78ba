/*
 * Shows a sign-in screen that collects a mobile number, a password and a WhatsApp consent flag,
 * then signs in through SupabaseClient.signIn and calls onLoginSuccess when that call succeeds.
 * LoginScreen owns all form state as remembered Compose state and passes each value with its
 * setter down to LoginScreenCardContent. That composable draws the fields and reports every change
 * back up, so values flow down and events flow up. A hidden tap gesture on the title sets
 * showSettingsDialog, and LoginScreen then shows a dialog that rewrites
 * supabaseClient.backendBaseUrl. The small composables at the end supply the dialog's fixed text.
 */
package store.cloudiva.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import store.cloudiva.android.supabase.SupabaseClient
import store.cloudiva.android.ui.CloudivaTokens

@Composable
fun LoginScreen(
    supabaseClient: SupabaseClient,
    onLoginSuccess: () -> Unit
) {
    // Field values start empty; the mobile number and password are sent to signIn only once both
    // are non-blank.
    var mobileNumber by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isWhatsAppConsentChecked by remember { mutableStateOf(false) }
    var isPasswordVisible by remember { mutableStateOf(false) }
    // While true, the Sign In button is disabled and shows a spinner, so a second tap cannot
    // launch a parallel sign-in.
    var isLoading by remember { mutableStateOf(false) }
    // Null means no error line is drawn; the card shows the text only when this is non-null.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    var showSettingsDialog by remember { mutableStateOf(false) }
    // Counts title taps for the hidden gesture; the card resets it to 0 once it reaches 5.
    var backendSettingsClicks by remember { mutableIntStateOf(0) }
    // Starts at 0L, so the first tap is always counted as 1: the current time minus 0 is far more
    // than 1000 ms.
    var lastBackendSettingsClickTime by remember { mutableLongStateOf(0L) }

    // The sign-in coroutine runs in this scope, which is tied to LoginScreen's place in the
    // composition and is cancelled when LoginScreen leaves it.
    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CloudivaTokens.bg),
        contentAlignment = Alignment.Center,
    ) {
        // Centered card at 92% width, radius 20, soft 2dp elevation.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = CloudivaTokens.cardBg),
            shape = RoundedCornerShape(20.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            // Receives the current values, each with a setter, so the card reads these fields and
            // changes them through LoginScreen, which keeps the state.
            LoginScreenCardContent(
                coroutineScope,
                supabaseClient,
                onLoginSuccess,
                lastBackendSettingsClickTime,
                { lastBackendSettingsClickTime = it },
                backendSettingsClicks,
                { backendSettingsClicks = it },
                isLoading,
                { isLoading = it },
                errorMessage,
                { errorMessage = it },
                isWhatsAppConsentChecked,
                { isWhatsAppConsentChecked = it },
                mobileNumber,
                { mobileNumber = it },
                password,
                { password = it },
                isPasswordVisible,
                { isPasswordVisible = it },
                showSettingsDialog,
                { showSettingsDialog = it }
            )
        }
    }

    // The dialog is declared outside the Box, so it floats over the card instead of taking part in
    // its layout.
    if (showSettingsDialog) {
        // Because this remember sits inside the if, the draft URL is read fresh from
        // backendBaseUrl each time the dialog opens and is dropped when it closes. Edits reach the
        // client only through Save; Cancel or dismissing discards them.
        var tempBackendUrl by remember { mutableStateOf(supabaseClient.backendBaseUrl) }
        AlertDialog(
            onDismissRequest = { showSettingsDialog = false },
            title = {
                DialogTitle()
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Only explanatory text; the URL is saved as typed, with no trimming or format
                    // check here.
                    Text(
                        text = "Set backend server URL for local emulator or custom domain:",
                        color = CloudivaTokens.muted,
                        fontSize = 12.sp
                    )
                    // Edits only the local draft, so typing has no effect on the client until Save
                    // is pressed.
                    OutlinedTextField(
                        value = tempBackendUrl,
                        onValueChange = { tempBackendUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { BackendUrlLabel() },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = CloudivaTokens.ink,
                            unfocusedTextColor = CloudivaTokens.ink,
                            focusedBorderColor = CloudivaTokens.purple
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
                    colors = ButtonDefaults.buttonColors(containerColor = CloudivaTokens.purple)
                ) {
                    // Save writes the draft into supabaseClient.backendBaseUrl before closing, so
                    // any sign-in after this uses the new URL.
                    ConfirmButtonLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showSettingsDialog = false }) {
                    DismissButtonLabel()
                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = CloudivaTokens.cardBg,
        )
    }
}

/**
 * The sign-in card. Five taps on the title, each within a second of the one before, open the
 * backend settings dialog; a slower tap starts the count again.
 */
@Composable
fun LoginScreenCardContent(
    coroutineScope: CoroutineScope,
    supabaseClient: SupabaseClient,
    onLoginSuccess: () -> Unit,
    lastBackendSettingsClickTime: Long,
    setLastBackendSettingsClickTime: (Long) -> Unit,
    backendSettingsClicks: Int,
    setBackendSettingsClicks: (Int) -> Unit,
    isLoading: Boolean,
    setLoading: (Boolean) -> Unit,
    errorMessage: String?,
    setErrorMessage: (String?) -> Unit,
    isWhatsAppConsentChecked: Boolean,
    setWhatsAppConsentChecked: (Boolean) -> Unit,
    mobileNumber: String,
    setMobileNumber: (String) -> Unit,
    password: String,
    setPassword: (String) -> Unit,
    isPasswordVisible: Boolean,
    setPasswordVisible: (Boolean) -> Unit,
    showSettingsDialog: Boolean,
    setShowSettingsDialog: (Boolean) -> Unit
) {
    // Built once per composition and shared by both text fields, so they keep the same colours.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = CloudivaTokens.ink,
        unfocusedTextColor = CloudivaTokens.ink,
        focusedBorderColor = CloudivaTokens.purple
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Apart from its look, the title is the only entry point to the backend settings dialog.
        Text(
            "Cloudiva",
            color = CloudivaTokens.purple,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable {
                // Wall-clock time is used, so a change to the device clock between taps can break
                // or restart the count.
                val now = System.currentTimeMillis()
                // A tap at most 1000 ms after the previous one extends the count; a slower one
                // restarts at 1. Example: taps at 0, 400, 900, 1500 and 2300 ms give 1, 2, 3, 4,
                // 5, but a tap 1001 ms after the fourth would give 1 again.
                val clicks = if (now - lastBackendSettingsClickTime <= 1000) backendSettingsClicks + 1 else 1
                setLastBackendSettingsClickTime(now)
                // Resetting to 0 at the fifth tap means a sixth quick tap counts as 1, so opening
                // the dialog again takes another five taps.
                setBackendSettingsClicks(if (clicks >= 5) 0 else clicks)
                // The setter runs only when the dialog is not already open, so extra taps do not
                // set the same state again.
                if (clicks >= 5 && !showSettingsDialog) setShowSettingsDialog(true)
            }
        )
        Text("Sign in with your mobile number", color = CloudivaTokens.muted, fontSize = 12.sp)
        // The phone keyboard is only a hint; any text is accepted, and surrounding spaces are
        // trimmed only when it is sent.
        OutlinedTextField(
            value = mobileNumber,
            onValueChange = setMobileNumber,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Mobile Number") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            colors = fieldColors
        )
        // The trailing button flips isPasswordVisible, which switches between plain text and dots
        // without changing the stored value.
        OutlinedTextField(
            value = password,
            onValueChange = setPassword,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { setPasswordVisible(!isPasswordVisible) }) {
                    // The icon and its description show the action a tap will take, not the
                    // current state.
                    Icon(
                        if (isPasswordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        if (isPasswordVisible) "Hide password" else "Show password",
                        tint = CloudivaTokens.muted
                    )
                }
            },
            colors = fieldColors
        )
        // The checkbox value is passed to signIn as a third argument and has no effect on
        // validation.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = isWhatsAppConsentChecked,
                onCheckedChange = setWhatsAppConsentChecked,
                colors = CheckboxDefaults.colors(checkedColor = CloudivaTokens.purple)
            )
            Text("Send me sync updates on WhatsApp", color = CloudivaTokens.muted, fontSize = 12.sp)
        }
        // Errors come either from the blank-field check below or from the failure message of
        // signIn.
        errorMessage?.let { Text(it, color = CloudivaTokens.danger, fontSize = 12.sp) }
        // Whitespace-only input counts as blank, so "  " in either field stops the attempt before
        // any network call.
        Button(
            onClick = {
                if (mobileNumber.isBlank() || password.isBlank()) {
                    // return@Button leaves only this click handler, so loading stays false and no
                    // coroutine starts.
                    setErrorMessage("Enter your mobile number and password")
                    return@Button
                }
                setErrorMessage(null)
                setLoading(true)
                coroutineScope.launch {
                    // The number is trimmed but the password is sent exactly as typed. The result
                    // is handled with onSuccess/onFailure, and a failure with a null message shows
                    // "Sign in failed".
                    supabaseClient.signIn(mobileNumber.trim(), password, isWhatsAppConsentChecked)
                        .onSuccess { onLoginSuccess() }
                        .onFailure { setErrorMessage(it.message ?: "Sign in failed") }
                    // Runs after both the success and the failure branch, including after
                    // onLoginSuccess has already been called.
                    setLoading(false)
                }
            },
            enabled = !isLoading,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(containerColor = CloudivaTokens.purple)
        ) {
            // The spinner replaces the label while loading, so the button keeps its 48dp height.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("Sign In")
            }
        }
    }
}

/**
 * Title of the backend settings dialog.
 */
@Composable
fun DialogTitle() {
    Text("Backend Server", color = CloudivaTokens.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * Label of the dialog's URL field.
 */
@Composable
fun BackendUrlLabel() {
    Text("Backend URL")
}

/**
 * Label of the button that writes the draft URL to the client.
 */
@Composable
fun ConfirmButtonLabel() {
    Text("Save")
}

/**
 * Label of the button that closes the dialog without saving.
 */
@Composable
fun DismissButtonLabel() {
    Text("Cancel", color = CloudivaTokens.muted)
}
