package store.cloudiva.android

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.cloudiva.android.bridge.CloudivaAndroidBridge
import store.cloudiva.android.stubs.FolderDocumentsProvider
import store.cloudiva.android.stubs.HostScreen
import store.cloudiva.android.sync.FolderSyncManager
import store.cloudiva.android.sync.FolderSyncWorker
import store.cloudiva.android.sync.SyncLedger

@RunWith(RobolectricTestRunner::class)
class FolderSyncTest : AppTestBase() {
    /**
     * a.jpg and sub/c.jpg share their bytes, so one of them must be deduplicated; the hidden, .tmp
     * and .crdownload files must never show up in the vault.
     */
    private val folder = File(Files.createTempDirectory("storage").toFile(), "Pictures").apply {
        File(this, "sub").mkdirs()
        File(this, "a.jpg").writeText("same bytes")
        File(this, "b.jpg").writeText("other bytes")
        File(this, "sub/c.jpg").writeText("same bytes")
        File(this, ".hidden").writeText("never sent")
        File(this, "draft.tmp").writeText("never sent")
        File(this, "movie.mp4.crdownload").writeText("never sent")
    }
    private val treeUri = FolderDocumentsProvider.register(folder)
    private val manager get() = FolderSyncManager.getInstance(app)

    /**
     * The names come from the backend and are sorted, so the checks do not depend on upload order.
     */
    private fun vaultNames() = runBlocking { client.fetchVaultFiles() }.map { it.originalFilename }.sorted()

    /**
     * Waits on both the scanning flag and the exact status, so the wait ends only after a finished
     * scan left that message.
     */
    private fun scanUntil(status: String) {
        HostScreen.waitUntil(status) { !manager.isScanning && manager.statusMessage == status }
    }

    @Test
    fun myPcTabPicksFolderSyncsDeduplicatesAndRescansIncrementally() {
        signIn()
        val activity = launch()
        HostScreen.click("My PC")
        HostScreen.click("Change")
        FolderDocumentsProvider.answerFolderPicker(activity, treeUri)
        HostScreen.idle()
        assertTrue(HostScreen.texts().contains("Pictures"))

        HostScreen.click("Start Sync")
        // Three files are sent: two are uploaded and one is deduplicated, because c.jpg has the
        // same bytes as a.jpg.
        scanUntil("Sync complete: 2 uploaded, 1 deduplicated")
        HostScreen.idle()
        val texts = HostScreen.texts()
        // Each stat value is the text that directly follows its label.
        assertEquals("3", texts[texts.indexOf("Files in Vault") + 1])
        assertEquals("1", texts[texts.indexOf("Deduplicated") + 1])
        assertTrue(texts.contains("Sync complete: 2 uploaded, 1 deduplicated"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(
            "Backed up 2 file(s) • 1 deduplicated",
            notifications.getNotification(1002).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        )
        // The vault holds a.jpg and b.jpg, so c.jpg was the deduplicated file and added no record.
        assertEquals(listOf("a.jpg", "b.jpg"), vaultNames())

        // Rescanning with nothing changed uploads nothing, and the vault keeps its two records.
        manager.triggerFolderScan()
        scanUntil("Up to date (3 files in cloud)")
        assertEquals(2, vaultNames().size)

        // The new length makes b.jpg count as changed, and its new hash makes the backend keep a
        // second record under the same name.
        File(folder, "b.jpg").writeText("other bytes, now longer")
        manager.triggerFolderScan()
        scanUntil("Sync complete: 1 uploaded, 0 deduplicated")
        assertEquals(listOf("a.jpg", "b.jpg", "b.jpg"), vaultNames())
    }

    @Test
    fun startSyncNeedsSignInAndFolder() {
        manager.startSync()
        assertEquals("Please log in to start syncing", manager.statusMessage)
        signIn()
        manager.startSync()
        assertEquals("No folder selected. Please select a folder first.", manager.statusMessage)
        assertTrue(manager.isSyncStopped)
    }

    @Test
    fun fullVaultEndsTheScan() {
        // With a 15-byte quota, a.jpg's 10 bytes fit, but adding the 11-byte b.jpg would make 21,
        // so the backend refuses it. The refusal's message becomes the status and ends the scan.
        startBackend(15)
        signIn()
        manager.setWatchedFolder(treeUri, "Pictures")
        manager.startSync()
        HostScreen.waitUntil("the scan") { !manager.isScanning }
        assertEquals(listOf("a.jpg"), vaultNames())
        assertEquals(0, manager.deduplicatedCount)
        assertEquals("Storage quota exceeded: 10 of 15 bytes used", manager.statusMessage)
    }

    @Test
    fun ledgerMatchesSameSizeWithinTwoSecondsAndSurvivesRestart() {
        // The modified times 11999 and 12000 are 1999 and 2000 after 10000, one on each side of
        // the two-second edge, with the size unchanged.
        SyncLedger.getInstance(app).recordSync("DCIM/a.jpg", 10, 10_000, "AB")
        assertTrue(SyncLedger.getInstance(app).isSynced("DCIM/a.jpg", 10, 11_999))
        assertFalse(SyncLedger.getInstance(app).isSynced("DCIM/a.jpg", 10, 12_000))
        // Stored data outlives the forgotten singletons, so a new ledger instance still finds the
        // record.
        forgetSingletons()
        assertTrue(SyncLedger.getInstance(app).isSynced("DCIM/a.jpg", 10, 10_000))
    }

    @Test
    fun workerSucceedsWithoutScanningWhileSyncIsPaused() {
        signIn()
        manager.setWatchedFolder(treeUri, "Pictures")
        // A folder is set but startSync was never called, so the worker must succeed without
        // scanning or uploading.
        val worker = TestListenableWorkerBuilder<FolderSyncWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertFalse(manager.isScanning)
        assertTrue(vaultNames().isEmpty())
    }

    @Test
    fun permissionAnswerStartsScanWhenSignedInAndActive() {
        signIn()
        manager.setWatchedFolder(treeUri, "Pictures")
        manager.startSync()
        scanUntil("Sync complete: 2 uploaded, 1 deduplicated")
        val activity = launch()
        // The launch schedules its own scan, which must finish before d.jpg is written, so that
        // the permission answer is what uploads d.jpg.
        HostScreen.waitUntil("the launch's scheduled scan") { !manager.isScanning }
        File(folder, "d.jpg").writeText("new bytes")
        val request = shadowOf(activity).lastRequestedPermission
        // An all-zero results array grants every requested permission, since PERMISSION_GRANTED is
        // 0.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        scanUntil("Sync complete: 1 uploaded, 0 deduplicated")
        assertEquals(listOf("a.jpg", "b.jpg", "d.jpg"), vaultNames())
    }

    @Test
    fun bridgeLogoutStopsSyncAndSignsOut() {
        signIn()
        manager.setWatchedFolder(treeUri, "Pictures")
        manager.startSync()
        CloudivaAndroidBridge(app).logout()
        assertTrue(manager.isSyncStopped)
        assertFalse(client.isAuthenticated)
    }
}
