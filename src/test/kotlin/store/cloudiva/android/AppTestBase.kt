package store.cloudiva.android

import android.app.Application
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import store.cloudiva.android.stubs.BackendStub
import store.cloudiva.android.stubs.HostScreen
import store.cloudiva.android.supabase.SupabaseClient
import store.cloudiva.android.sync.FolderSyncManager
import store.cloudiva.android.sync.SyncLedger

/** Each test: a fresh application and app singletons, and the backend stand-in on a free port. */
abstract class AppTestBase {
    lateinit var backend: HttpServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    val client: SupabaseClient get() = SupabaseClient.getInstance(app)

    @Before
    fun startHost() {
        forgetSingletons()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        startBackend(10_000_000L)
        HostScreen.prepare()
    }

    /** (Re)starts the backend stand-in with this quota per home and points the app at it. */
    fun startBackend(quotaBytes: Long) {
        if (::backend.isInitialized) backend.stop(0)
        backend = BackendStub.start(0, quotaBytes, Path.of("stubs/accounts.tsv"))
        client.backendBaseUrl = "http://127.0.0.1:${backend.address.port}"
    }

    @After
    fun stopBackend() = backend.stop(0)

    fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { HostScreen.idle() }

    fun signIn(mobile: String = "9990001111", password: String = "secret123") =
        runBlocking { client.signIn(mobile, password, false).getOrThrow() }

    /** The app's singletons, as after a restart of its process; shared preferences stay. */
    fun forgetSingletons() {
        forget(SupabaseClient::class.java, "INSTANCE")
        forget(FolderSyncManager::class.java, "INSTANCE")
        forget(SyncLedger::class.java, "instance")
    }

    private fun forget(singleton: Class<*>, field: String) =
        singleton.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
}
