package io.github.garnonor.octopbot.jobs

import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.stubs.UpdateHost
import io.github.garnonor.octopbot.update.Updater
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Updates (job 20) against the update host stand-in, which offers release 7 (the app is 6). */
class UpdateTest : AppTest() {
    private val host = UpdateHost()
    private var local: String? = null

    @Before
    fun joinUpdateHost() {
        local = System.getProperty("octopbot.local")
        System.setProperty("octopbot.local", "$local,${host.local}")
        // The updater takes its trusted key when made, at the app's start: it is made again for the stand-in's key.
        app.javaClass.getDeclaredField("updater").apply { isAccessible = true }.set(app, Updater(app, app.store, MainScope()))
        host.release(ByteArray(50_000) { (it % 251).toByte() }, 7)
    }

    @After
    fun leaveUpdateHost() {
        System.setProperty("octopbot.local", local!!)
        host.close()
    }


    @Test
    fun settingsCheckOffersTheUpdateAndTheHomeBannerIsDismissed() {
        signInToLynxce()
        tap(string(R.string.settings_title))
        tap(string(R.string.update_check), exact = false)
        see(string(R.string.update_install_to))
        see("1.0.7")
        tap(string(R.string.common_back))
        see(string(R.string.update_banner))
        tap(string(R.string.common_close))
        gone(string(R.string.update_banner))
        assertEquals(7, runBlocking { AppStore(context).dismissedUpdate.first() })
    }
}
