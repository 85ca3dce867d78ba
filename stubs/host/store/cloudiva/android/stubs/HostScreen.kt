// Part of the host (Robolectric, which stands in for a device here): reads and drives what the
// app's Compose screen shows, as a person would, since Compose's test libraries aren't served.
package store.cloudiva.android.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

object HostScreen {
    /**
     * Call before launching an activity: pauses frame callbacks (a spinner's endless animation
     * would keep the launch from returning) and points Compose's main dispatcher, a JVM-wide
     * static, at this sandbox's Choreographer.
     */
    fun prepare() {
        ShadowChoreographer.setPaused(true)
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        setField(dispatcher, "choreographer", choreographer)
        setField(dispatcher.frameClock, "choreographer", choreographer)
        setField(dispatcher, "scheduledFrameDispatch", false)
        setField(dispatcher, "scheduledTrampolineDispatch", false)
        setField(dispatcher, "toRunOnFrame", mutableListOf<Choreographer.FrameCallback>())
    }

    fun idle(millis: Long = 300) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; screen shows ${texts()}" }
            idle(10)
            Thread.sleep(10)
        }
    }

    fun nodes(): List<SemanticsNode> {
        val windows = WindowManagerGlobal.getInstance()
        return windows.viewRootNames.flatMap { views(windows.getRootView(it)) }
            .filterIsInstance<ViewRootForTest>()
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun click(text: String) {
        val node = nodes().firstOrNull { text in it.texts() && SemanticsActions.OnClick in it.config }
            ?: error("Nothing clickable shows \"$text\"; screen shows ${texts()}")
        node.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types into the text field at this position, counted from the top of the screen. */
    fun type(fieldIndex: Int, text: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }.sortedBy { it.boundsInRoot.top }
        fields[fieldIndex].config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun setField(target: Any, name: String, value: Any) {
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    }
}
