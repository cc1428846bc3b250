package io.github.garnonor.octopbot.jobs

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ProcessLifecycleOwner
import kotlin.coroutines.CoroutineContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.ComposeProbe.text
import io.github.garnonor.octopbot.R

/* Settings (job 19): its test hung in this round (see the report); the shared steps of the job tests stay here. */

const val ACCOUNT = "ann@example.com"

/** Signs in to Lynxce with account and password from onboarding and waits for home. */
fun AppTest.signInToLynxce() {
    launch(string(R.string.onboarding_lynxce_account))
    tap(string(R.string.onboarding_use_password))
    type(ACCOUNT, 0)
    type("secret-pw", 1)
    tap(string(R.string.onboarding_sign_in))
    look(string(R.string.bot_new))
}

/** Waits for [text] as [AppTest.see] does, telling what the screen shows when it does not come. */
fun AppTest.look(text: String) = try {
    see(text)
} catch (e: AssertionError) {
    throw AssertionError("${e.message} in ${activity.texts}")
}

/**
 * Compose's main-thread dispatcher is made once per JVM with the first test's Choreographer, which Robolectric
 * replaces between tests: later tests would get no frames. Points it at this test's Choreographer, and starts
 * ProcessLifecycleOwner on [app] as the startup provider of a real build does.
 */
fun freshFrames(app: Application) {
    ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    val type = AndroidUiDispatcher::class.java
    val make = type.getDeclaredConstructor(Choreographer::class.java, Handler::class.java).apply { isAccessible = true }
    val dispatcher = make.newInstance(Choreographer.getInstance(), Handler(Looper.getMainLooper()))
    val context = dispatcher + dispatcher.frameClock
    val lazy = type.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, context)
    @Suppress("UNCHECKED_CAST")
    val current = type.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<CoroutineContext>
    current.set(context)
}

/** Taps the last node showing [label] (a dialog's button over the row that opened it). */
fun AppTest.tapLast(label: String, count: Int = 2) {
    until("'$label' in a dialog") { ComposeProbe.nodes(activity).count { it.text() == label } >= count }
    var node: SemanticsNode? = ComposeProbe.nodes(activity).last { it.text() == label }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    ComposeProbe.idle()
}
