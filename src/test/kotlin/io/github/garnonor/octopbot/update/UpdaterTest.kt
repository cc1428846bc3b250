/*
 * Tests Updater's refusals and UpdateSelection's choice rules. Each test resets StandIns and
 * publishes release 7 with a 200,000-byte payload. An Updater on its own scope then checks and
 * downloads against StandIns.update, and tearDown cancels that scope. A manifest signature over
 * other data makes a check fail, and a corrupted payload fails the download for integrity and
 * leaves no file. offer chooses by channel, current version, rollout and allowed origin.
 */
package io.github.garnonor.octopbot.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.stubs.KeyStoreStandIn
import io.github.garnonor.octopbot.stubs.StandIns
import io.github.garnonor.octopbot.stubs.UpdateHost
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The self-updater's refusals against the update host stand-in, and its pure choice rules. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // the updater alone, not the app
class UpdaterTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val host get() = StandIns.update
    /**
     * SupervisorJob keeps one failed child from cancelling the rest; the scope is cancelled after
     * each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Path of release 7's file on the host, overwritten to corrupt it.
     */
    private val apkPath = "/releases/octop-bot/octop-bot-7.apk"

    @Before
    fun setUp() {
        KeyStoreStandIn.install()
        StandIns.start().reset()
        host.release(apk, 7)
    }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun refusesBadSignature() = runBlocking {
        val updater = Updater(context, AppStore(context), scope)
        // The first check finds the update. Replacing the manifest's .sig with a signature over
        // other bytes must make the next check return false and set CheckFailed.
        assertTrue(updater.check(manual = true))
        host.put("${UpdateHost.MANIFEST_PATH}.sig", Base64.getEncoder().encode(host.sign("other".toByteArray())))
        assertFalse(updater.check(manual = true))
        assertEquals(UpdatePhase.CheckFailed, updater.state.value.phase)
    }

    @Test
    fun refusesWrongChecksum() = runBlocking {
        // Byte 0 is changed, so the file no longer matches the manifest's checksum.
        host.put(apkPath, apk.copyOf().also { it[0] = 9 })
        val updater = Updater(context, AppStore(context), scope)
        assertTrue(updater.check(manual = true))
        updater.update()
        // The outcome is read from the state flow, waiting up to 20 s for DownloadFailed.
        val phase = withTimeout(20_000) { updater.state.first { it.phase is UpdatePhase.DownloadFailed }.phase }
        assertEquals(UpdatePhase.DownloadFailed(integrity = true), phase)
        // The rejected file must be removed from the updates cache.
        assertFalse(File(context.cacheDir, "updates/octop-bot-7.apk").exists())
    }

    @Test
    fun selectionPicksTheRightOffer() {
        // Builds a channel for one version code with a given rollout and download URL; the other
        // asset fields are fixed.
        fun channel(code: Int, rollout: Int = 100, url: String = "https://dl.update-host.example/a-$code.apk") =
            ReleaseChannel("v$code", rollout, AndroidAsset("a", url, "ab".repeat(32), null, "v$code", code, 8))
        val manifest = UpdateManifest(stable = channel(7), beta = channel(9))
        // Without beta, current version 6 gets stable 7.
        assertEquals(7, UpdateSelection.offer(manifest, false, "id", 6)?.versionCode)
        val beta = UpdateSelection.offer(manifest, true, "id", 6)
        // With beta on, 9 is offered and marked urgent.
        assertEquals(9, beta?.versionCode)
        assertTrue(beta!!.urgent)
        // Nothing is offered when the current version equals stable.
        assertNull(UpdateSelection.offer(manifest, false, "id", 7))
        // A rollout of 0 offers nothing.
        assertNull(UpdateSelection.offer(UpdateManifest(channel(7, rollout = 0), null), false, "id", 6))
        // Both URLs are off the expected host. With the fifth argument as in the first call
        // neither is offered, but naming the beta's origin lets beta 8 through.
        val elsewhere = UpdateManifest(channel(7, url = "https://evil.example/a.apk"), channel(8, url = "http://127.0.0.1:81/b.apk"))
        assertNull(UpdateSelection.offer(elsewhere, true, "id", 6, ""))
        assertEquals(8, UpdateSelection.offer(elsewhere, true, "id", 6, "http://127.0.0.1:81")?.versionCode)
    }
}
