package store.cloudiva.android

import android.net.Uri
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabaseClientTest : AppTestBase() {
    @Test
    fun wrongPasswordIsRefusedWithBackendMessage() {
        val result = runBlocking { client.signIn("9990001111", "wrong", true) }
        assertEquals("Invalid mobile number or password", result.exceptionOrNull()?.message)
        assertFalse(client.isAuthenticated)
    }

    @Test
    fun unreachableBackendGivesReadableError() {
        client.backendBaseUrl = "http://127.0.0.1:1"
        val result = runBlocking { client.signIn("9990001111", "secret123", false) }
        assertTrue(result.exceptionOrNull()!!.message!!.startsWith("Cannot reach the server: "))
    }

    @Test
    fun uploadPastQuotaGivesQuotaMessageAndNoRecord() {
        startBackend(16)
        signIn()
        val file = File(Files.createTempDirectory("up").toFile(), "big.bin").apply { writeBytes(ByteArray(17)) }
        val result = runBlocking {
            client.syncToCloudVault(Uri.fromFile(file), "00".repeat(32), 17, "big.bin", "application/octet-stream", "Phone", null, "Docs")
        }
        assertFalse(result.deduplicated)
        assertTrue(result.message, result.message.contains("quota"))
        assertNull(result.fileRecord)
        assertTrue(runBlocking { client.fetchVaultFiles() }.isEmpty())
    }
}
