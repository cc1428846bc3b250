/*
 * Drives the self-update flow through the UI against StandIns.update. A manual check in settings
 * first reports the app up to date, then offers release 7 once host.release publishes it. Closing
 * the home banner stores the dismissal. The download is verified and reaches the package installer
 * only after leave to install unknown apps is granted, and a beta channel appears once chosen.
 * Results are read from AppStore, the updater's state and Robolectric's record of started
 * activities.
 */
package io.github.garnonor.octopbot.jobs

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import android.provider.Settings
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.stubs.StandIns
import io.github.garnonor.octopbot.stubs.UpdateHost
import io.github.garnonor.octopbot.update.UpdatePhase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Updates against the update host stand-in, which holds the app's own release (6) until release 7 is
 * published, just before a check (the app also checks on its own, once its first start is 10 s past).
 */
class UpdateTest : AppTest() {
    /**
     * A getter, so StandIns.update is read on each access rather than captured when the test
     * object is built.
     */
    private val host get() = StandIns.update
    /**
     * The release payload is 50,000 bytes of a fixed pattern, and the download test compares the
     * saved file against it byte for byte.
     */
    private val apk = ByteArray(50_000) { (it % 251).toByte() }

    @Test
    fun settingsCheckOffersTheUpdateAndTheHomeBannerIsDismissed() {
        signInToLynxce()
        tap(string(R.string.settings_title))
        tap(string(R.string.update_check), exact = false)
        // Nothing newer is published yet, so the check must report the latest version; release 7
        // is published only after this.
        see(string(R.string.update_status_latest))
        host.release(apk, 7)
        tap(string(R.string.update_check), exact = false)
        see(string(R.string.update_install_to))
        // Release 7 is shown to the user as 1.0.7.
        see("1.0.7")
        tap(string(R.string.common_back))
        // Back on home, the pending update also shows a banner; closing it must hide it and store
        // version 7 as dismissed.
        see(string(R.string.update_banner))
        tap(string(R.string.common_close))
        gone(string(R.string.update_banner))
        // Read through a fresh AppStore, so the dismissal must have been written to storage, not
        // just held by the screen.
        assertEquals(7, runBlocking { AppStore(context).dismissedUpdate.first() })
    }

    /** Every activity the app started since the last call, oldest first. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun downloadHandsTheVerifiedApkToTheInstallerOnceInstallsAreAllowed() {
        // The installed app and the downloaded archive carry the same package and signer.
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        // The installed package and the archive at the download path report the same package name
        // and signing info, so the signer comparison can match them.
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        // The updater is expected to save release 7 as cacheDir/updates/octop-bot-7.apk, and
        // archive info is registered for exactly that path before the download.
        val download = File(app.cacheDir, "updates/octop-bot-7.apk")
        pm.setPackageArchiveInfo(download.path, PackageInfo().apply { packageName = app.packageName; signingInfo = signing })
        signInToLynxce()
        tap(string(R.string.settings_title))
        host.release(apk, 7)
        tap(string(R.string.update_check), exact = false)
        see(string(R.string.update_install_to))
        // Robolectric shadows only the int-flags archive lookup, which the signer check uses below API 33.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to S_V2 (API 32) only around the download and restored in finally, so
        // a failure here cannot leave later tests on the wrong level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            // Drains the activities started so far, so later started() calls see only what the
            // install taps launch.
            started()
            tap(string(R.string.update_install_to), exact = false)
            // Waits on the updater's state until the phase is Ready, which marks the download as
            // having passed verification.
            until("download verified") { app.updater.state.value.phase is UpdatePhase.Ready }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Without leave to install apps, the app asks for it first.
        see("Install update")
        // Allow must open the system screen for unknown app sources; the test then grants the
        // permission through the package manager shadow.
        tap("Allow")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().last().action)
        pm.setCanRequestPackageInstalls(true)
        // With installs allowed, the same button now hands the file to the installer.
        tap(string(R.string.update_install_to), exact = false)
        var installer: Intent? = null
        // started() drains the queue, so the intent is captured inside the condition; a second
        // call would return nothing.
        until("installer started") { started().lastOrNull()?.also { installer = it } != null }
        val intent = installer!!
        // The installer gets a VIEW intent for an APK, read permission on a content URI from the
        // app's .photos authority, and the download's file name as the last path segment.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("${app.packageName}.photos", intent.data!!.authority)
        assertEquals(download.name, intent.data!!.lastPathSegment)
        // The saved file holds exactly the bytes the host served.
        assertTrue(apk.contentEquals(download.readBytes()))
    }

    @Test
    fun theBetaChannelIsOfferedOnceChosen() {
        // Builds a manifest with UpdateHost.manifest for one version and channel, then parses it
        // so its channels object can be merged with another.
        fun channels(code: Int, channel: String) = Json.parseToJsonElement(
            UpdateHost.manifest(code, "https://dl.update-host.example/releases/octop-bot/octop-bot-$code.apk", apk, channel),
        ).jsonObject
        val stable = channels(7, "stable")
        signInToLynxce()
        tap(string(R.string.settings_title))
        // Publishes stable 7 with beta 9 merged into its channels; Map plus lets the beta's keys
        // win if both define the same one.
        host.publish(JsonObject(stable + ("channels" to JsonObject(stable["channels"]!!.jsonObject + channels(9, "beta")["channels"]!!.jsonObject))).toString())
        tap(string(R.string.update_check), exact = false)
        see("1.0.7")
        // Choosing to receive beta must switch the offer to 1.0.9 and save receiveBeta in the
        // settings.
        tap(string(R.string.update_receive_beta))
        see("1.0.9")
        assertTrue(runBlocking { AppStore(context).settings.first().receiveBeta })
    }
}
