package io.github.garnonor.octopbot

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ProcessLifecycleOwner
import kotlin.coroutines.CoroutineContext
import android.content.Context
import androidx.datastore.preferences.core.edit
import android.content.Intent
import org.robolectric.android.controller.ActivityController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.app.OctopApplication
import io.github.garnonor.octopbot.store.dataStore
import io.github.garnonor.octopbot.stubs.KeyStoreStandIn
import io.github.garnonor.octopbot.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith

/**
 * Runs the app as the start does: Robolectric hosts MainActivity through OctopApplication, with the stand-in
 * servers running and the fixed hosts pointed at them. Each test begins signed out, with an empty store.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    val app: OctopApplication get() = ApplicationProvider.getApplicationContext()
    val context: Context get() = app
    private var controller: ActivityController<MainActivity>? = null
    lateinit var activity: MainActivity

    @Before
    fun startStandIns() {
        freshHost(app)
        ComposeProbe.pauseFrames()
        KeyStoreStandIn.install()
        StandIns.start()
        StandIns.reset()
        // The DataStore delegate keeps one instance per class loader, so it outlives a single test.
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    @After
    fun closeActivity() {
        controller?.pause()?.stop()?.destroy()
    }

    /** Closes the activity (its view model goes with it) and starts the app again, as after a restart. */
    fun relaunch(text: String): MainActivity {
        closeActivity()
        return launch(text)
    }

    /** Launches MainActivity and waits for the first screen that shows [text]. */
    fun launch(text: String, intent: Intent? = null): MainActivity {
        controller = ComposeProbe.launch(MainActivity::class.java, intent)
        activity = controller!!.get()
        see(text)
        return activity
    }

    fun string(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Waits until the screen shows [text] (or a node containing it). */
    fun see(text: String, seconds: Int = 15) = ComposeProbe.until("'$text' on screen") { ComposeProbe.has(activity, text) }

    fun gone(text: String) = ComposeProbe.until("'$text' gone") { !ComposeProbe.has(activity, text) }

    fun tap(text: String, exact: Boolean = true) = ComposeProbe.click(activity, text, exact)

    fun type(value: String, index: Int = 0) = ComposeProbe.type(activity, value, index)

    fun shows(text: String): Boolean = ComposeProbe.has(activity, text)

    fun until(what: String, done: () -> Boolean) = ComposeProbe.until(what, done = done)

    val Activity.texts: List<String> get() = ComposeProbe.texts(this)
}

/**
 * What a new process would have, made afresh for each test of the one JVM: ProcessLifecycleOwner attached to this
 * test's application (no startup provider runs here), and Compose's main-thread dispatcher bound to this test's
 * Choreographer (the first test's one is never driven again, so later tests would never draw).
 */
internal fun freshHost(app: Application) {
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
