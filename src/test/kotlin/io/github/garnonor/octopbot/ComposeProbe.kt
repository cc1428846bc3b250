package io.github.garnonor.octopbot

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Stand-in for androidx.compose.ui:ui-test (not in the registry here): reads the merged semantics tree of every
 * Compose root of an activity, taps nodes through their click action and types through their set-text action.
 */
object ComposeProbe {
    /**
     * Frames run only as the clock is moved on ([idle]): the app's endless animations (the bots' idle motion)
     * would otherwise keep the looper busy for ever.
     */
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /**
     * Starts [cls] as ActivityScenario would, but lets the first frames run (they attach the window) before the
     * window gets focus: with [pauseFrames], nothing draws until the clock moves on.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().postResume().visible()
            .also { idle(); it.windowFocusChanged(true); idle() }

    /** Lets the main looper run (frames, recompositions, coroutines) for a while. */
    fun idle(frames: Int = 10) = repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** Runs the main looper until [done] holds, giving background threads (the stand-in servers) real time. */
    fun until(what: String, seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!measured(done)) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            idle(2)
            Thread.sleep(15)
        }
    }

    /** Measures the Compose roots first, as ui-test's idling does: lazy lists compose their rows only when measured. */
    private fun measured(done: () -> Boolean): Boolean {
        windowViews().filter { it.isAttachedToWindow }.flatMap { roots(it) }.forEach { it.measureAndLayoutForTest() }
        return done()
    }

    private fun roots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { flatten(it) }

    /** Every node of the activity's window and of its dialogs and popups. */
    fun nodes(a: Activity): List<SemanticsNode> {
        val views = listOf(a.window.decorView) + windowViews().filter { it !== a.window.decorView && it.isAttachedToWindow }
        return views.flatMap { roots(it) }.flatMap { flatten(it.semanticsOwner.rootSemanticsNode) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowViews(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        (field.get(instance) as List<View>).toList()
    }.getOrDefault(emptyList())

    fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    fun texts(a: Activity): List<String> = nodes(a).map { it.text() }.filter { it.isNotBlank() }

    fun has(a: Activity, text: String): Boolean = nodes(a).any { text in it.text() }

    private fun find(a: Activity, label: String, exact: Boolean): SemanticsNode =
        nodes(a).firstOrNull { if (exact) it.text() == label else label in it.text() }
            ?: throw AssertionError("no node with text '$label' in ${texts(a)}")

    /** Taps the node whose text (or description) is [label], or the nearest clickable node around it. */
    fun click(a: Activity, label: String, exact: Boolean = true) {
        var node: SemanticsNode? = find(a, label, exact)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("'$label' is not clickable")
        action.invoke()
        idle()
    }

    /** Long-presses the node whose text is [label], or the nearest node around it that takes a long press. */
    fun longClick(a: Activity, label: String) {
        var node: SemanticsNode? = find(a, label, false)
        while (node != null && node.config.getOrNull(SemanticsActions.OnLongClick) == null) node = node.parent
        (node?.config?.getOrNull(SemanticsActions.OnLongClick)?.action ?: throw AssertionError("'$label' takes no long press")).invoke()
        idle()
    }

    /** Types [value] into the [index]th text field of the screen. */
    fun type(a: Activity, value: String, index: Int = 0) {
        fun fields() = nodes(a).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        runCatching { until("text field $index") { fields().size > index } }
        val fields = fields()
        val field = fields.getOrNull(index) ?: throw AssertionError("no text field $index in ${texts(a)}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
