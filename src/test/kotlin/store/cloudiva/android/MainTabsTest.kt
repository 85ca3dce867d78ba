/*
 * Tests the Files and Dashboard tabs and logout. The vault is seeded by calling syncToCloudVault
 * directly with a locally computed SHA-256, so its content is known before the screen loads. Load
 * and download failures are produced by switching the client's base URL during the test.
 */
package store.cloudiva.android

import android.net.Uri
import android.os.Environment
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import store.cloudiva.android.stubs.HostScreen

@RunWith(RobolectricTestRunner::class)
class MainTabsTest : AppTestBase() {
    /**
     * Each upload writes into a fresh temporary directory, and the hash is taken from the same
     * text that was written.
     */
    private fun upload(name: String, text: String) = runBlocking {
        val file = File(Files.createTempDirectory("up").toFile(), name).apply { writeText(text) }
        client.syncToCloudVault(Uri.fromFile(file), sha256(text), file.length(), name, "text/plain", "Test Phone", null, "Notes")
    }

    /**
     * Lowercase hex, two digits per byte.
     */
    private fun sha256(text: String) = java.security.MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun filesTabListsVaultAndDownloadsSameBytes() {
        signIn()
        upload("first.txt", "first file")
        upload("second.txt", "second file")
        launch()
        HostScreen.click("Files")
        HostScreen.waitUntil("the vault") { "second.txt" in HostScreen.texts() }
        assertTrue(HostScreen.texts().contains("first.txt"))

        HostScreen.click("Download first.txt")
        val saved = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "first.txt")
        HostScreen.waitUntil("the download") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Saved first.txt to Downloads", ShadowToast.getTextOfLatestToast())
        assertEquals("first file", saved.readText())
    }

    @Test
    fun filesTabShowsEmptyVaultLoadFailureWithRetryAndDownloadFailure() {
        signIn()
        launch()
        HostScreen.click("Files")
        HostScreen.waitUntil("the empty vault") { "Your vault is empty. Sync a folder to back up files." in HostScreen.texts() }

        upload("note.txt", "a note")
        val backendUrl = client.backendBaseUrl
        // The base URL is switched so that the next load fails, then restored before Retry so that
        // the retry succeeds.
        client.backendBaseUrl = "http://127.0.0.1:1"
        // Leaving and reopening the tab composes the screen anew, so its load runs again with the
        // changed URL.
        HostScreen.click("Dashboard")
        HostScreen.click("Files")
        HostScreen.waitUntil("the load failure") { HostScreen.texts().any { it.startsWith("Could not load your vault: ") } }
        client.backendBaseUrl = backendUrl
        HostScreen.click("Retry")
        HostScreen.waitUntil("the vault") { "note.txt" in HostScreen.texts() }

        // The list is still on screen when the download fails, which checks the failure toast
        // rather than the load error.
        client.backendBaseUrl = "http://127.0.0.1:1"
        HostScreen.click("Download note.txt")
        HostScreen.waitUntil("the failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Download failed: ") == true }
    }

    @Test
    fun dashboardSyncShortcutOpensSyncTab() {
        signIn()
        launch()
        HostScreen.click("Sync a Folder")
        assertTrue(HostScreen.texts().contains("Start Sync"))
    }

    @Test
    fun sessionSurvivesRelaunchUntilLogout() {
        signIn()
        // Clearing the singletons makes the client reload the stored session, as after a restart;
        // after Logout, nothing is left to reload.
        forgetSingletons()
        launch()
        assertTrue(HostScreen.texts().contains("My PC"))
        HostScreen.click("Logout")
        forgetSingletons()
        launch()
        assertTrue(HostScreen.texts().contains("Sign In"))
    }
}
