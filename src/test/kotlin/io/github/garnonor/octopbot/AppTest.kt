package io.github.garnonor.octopbot

import android.app.Activity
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
