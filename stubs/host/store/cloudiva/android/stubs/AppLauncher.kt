// Starts the app on this machine, where Robolectric is its host: serves a folder through the
// storage stand-in, points the app at a backend (as its settings dialog does), launches
// MainActivity, prints the texts that the screen shows and saves a PNG of it under target/.
// Run by the README's start command; surefire's default run leaves it out (not named *Test).
package store.cloudiva.android.stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import store.cloudiva.android.MainActivity
import store.cloudiva.android.supabase.SupabaseClient

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("backend")?.let { SupabaseClient.getInstance(app).backendBaseUrl = it }
        System.getProperty("folder")?.let { println("Storage serves ${FolderDocumentsProvider.register(File(it))}") }
        HostScreen.prepare()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        HostScreen.idle(1000)
        println("The screen shows:")
        HostScreen.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
        val png = File("target/app-screen.png")
        HostScreen.screenshot(activity, png)
        println("Screenshot saved to ${png.path}")
    }
}
