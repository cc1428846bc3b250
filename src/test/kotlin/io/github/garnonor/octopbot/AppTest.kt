package io.github.garnonor.octopbot

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor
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
import io.github.garnonor.octopbot.update.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
        editStore { context.dataStore.edit { it.clear() } }
        // So do the app's shared preferences (Robolectric keeps them by name across tests).
        for (name in listOf("model-sources", "wallet_warnings", "octop.cloudFloat")) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
        app.phoneModels.phoneOnly = false
    }

    /**
     * Closes the activity, then lets the store's edits that the app began on the main thread finish while this test's
     * looper still runs them: an edit runs its change in its caller's context, so the next test's store would wait
     * behind them for ever.
     */
    fun closeActivity() {
        controller?.pause()?.stop()?.destroy()
        editStore { context.dataStore.edit { } }
    }

    /**
     * Ends the test: the updater's checks run on the application's own scope, which outlives the test, so it is
     * cancelled first; a check that wrote to the store after the test would hold the store for ever.
     */
    @After
    fun endTest() {
        (Updater::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(app.updater) as CoroutineScope).cancel()
        closeActivity()
    }

    /** Edits the store off the main thread while the looper runs, so edits queued on the main thread finish first. */
    fun editStore(change: suspend () -> Unit) {
        val edit = CoroutineScope(Dispatchers.IO).launch { change() }
        until("the store's edits done") { edit.isCompleted }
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

    /**
     * Makes the activity anew from its saved state, as a rotation does. Robolectric gives the new window focus before
     * a frame has attached it (frames wait for the clock here): that last step fails, and is taken once frames ran.
     */
    fun recreate() {
        try {
            controller!!.recreate()
        } catch (_: NullPointerException) {
        }
        activity = controller!!.get()
        ComposeProbe.idle()
        controller!!.windowFocusChanged(true)
        ComposeProbe.idle()
    }

    fun string(id: Int, vararg args: Any): String = context.getString(id, *args)

    /** Waits until the screen shows [text] (or a node containing it). */
    fun see(text: String, seconds: Int = 15) = try {
        ComposeProbe.until("'$text' on screen", seconds) { ComposeProbe.has(activity, text) }
    } catch (e: AssertionError) {
        throw AssertionError("${e.message} in ${activity.texts}")
    }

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
internal fun freshHost(app: OctopApplication) {
    // The process owner is one per JVM: its counts start again, as in a new process, so this test's activity starts it.
    val owner = ProcessLifecycleOwner.get()
    for ((field, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
        ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
    }
    // Its observers too: each earlier test's application (its updater) would still check for updates and write to the
    // store when this test's app starts, on a main thread that drops their work at this test's end.
    ProcessLifecycleOwner::class.java.getDeclaredField("registry").apply { isAccessible = true }.set(owner, LifecycleRegistry(owner))
    ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    app.updater.watchForeground()
    // Compose's main-thread dispatcher (and the coroutines started on it once per JVM, such as the global snapshot
    // manager's) stays: it is moved to this test's Choreographer and told that nothing is pending, since Robolectric
    // dropped what it had posted.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val type = AndroidUiDispatcher::class.java
    type.getDeclaredField("choreographer").apply { isAccessible = true }.set(dispatcher, Choreographer.getInstance())
    for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        type.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    dispatcher.frameClock.javaClass.getDeclaredField("choreographer").apply { isAccessible = true }
        .set(dispatcher.frameClock, Choreographer.getInstance())
    // The view-model factory would make the view model on the first test's application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    // The FileProvider keeps the first test's folders; reply-file previews are kept by url, and every test's server
    // numbers its files alike.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    (Class.forName("io.github.garnonor.octopbot.ui.chat.AttachmentViewsKt").getDeclaredField("previewCache")
        .apply { isAccessible = true }.get(null) as android.util.LruCache<*, *>).evictAll()
}
