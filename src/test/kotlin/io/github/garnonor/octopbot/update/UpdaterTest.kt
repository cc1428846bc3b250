package io.github.garnonor.octopbot.update

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.stubs.KeyStoreStandIn
import io.github.garnonor.octopbot.stubs.UpdateHost
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The self-updater against the update host stand-in, and its pure choice and signature rules. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // OctopApplication joins the build later
class UpdaterTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val host = UpdateHost()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    private val apkPath = "/releases/octop-bot/octop-bot-7.apk"

    private val before: String? = System.getProperty("octopbot.local")

    @Before
    fun setUp() {
        KeyStoreStandIn.install()
        System.setProperty("octopbot.local", host.local)
        host.release(apk, 7)
    }

    @After
    fun tearDown() {
        scope.cancel()
        host.close()
        // The stand-ins' hosts, set once per JVM, stay for the tests that follow.
        if (before == null) System.clearProperty("octopbot.local") else System.setProperty("octopbot.local", before)
    }

    /** The installed app and the downloaded archive carry the same package and signer. */
    private fun sameSigner() {
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        val pm = shadowOf(context.packageManager)
        pm.getInternalMutablePackageInfo(context.packageName).signingInfo = signing
        val archive = PackageInfo().apply { packageName = context.packageName; signingInfo = signing }
        pm.setPackageArchiveInfo(File(context.cacheDir, "updates/octop-bot-7.apk").path, archive)
    }

    @Test
    fun offersNewerVersionDownloadsAndHandsItOn() = runBlocking {
        sameSigner()
        val updater = Updater(context, AppStore(context), scope)
        assertTrue(updater.check(manual = true))
        assertEquals(7, updater.state.value.offer?.versionCode)
        // Robolectric shadows only the int-flags archive lookup, which ApkInstaller uses below API 33.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        val file = try {
            updater.update()
            withTimeout(20_000) { updater.installs.first() }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertArrayEquals(apk, file.readBytes())
        assertTrue(updater.state.value.phase is UpdatePhase.Ready)
    }

    @Test
    fun refusesBadSignature() = runBlocking {
        host.put("${UpdateHost.MANIFEST_PATH}.sig", Base64.getEncoder().encode(host.sign("other".toByteArray())))
        val updater = Updater(context, AppStore(context), scope)
        assertFalse(updater.check(manual = true))
        assertEquals(UpdatePhase.CheckFailed, updater.state.value.phase)
    }

    @Test
    fun refusesWrongChecksum() = runBlocking {
        host.put(apkPath, apk.copyOf().also { it[0] = 9 })
        val updater = Updater(context, AppStore(context), scope)
        assertTrue(updater.check(manual = true))
        updater.update()
        val phase = withTimeout(20_000) { updater.state.first { it.phase is UpdatePhase.DownloadFailed }.phase }
        assertEquals(UpdatePhase.DownloadFailed(integrity = true), phase)
        assertFalse(File(context.cacheDir, "updates/octop-bot-7.apk").exists())
    }

    @Test
    fun selectionPicksTheRightOffer() {
        fun channel(code: Int, rollout: Int = 100, url: String = "https://dl.update-host.example/a-$code.apk") =
            ReleaseChannel("v$code", rollout, AndroidAsset("a", url, "ab".repeat(32), null, "v$code", code, 8))
        val manifest = UpdateManifest(stable = channel(7), beta = channel(9))
        assertEquals(7, UpdateSelection.offer(manifest, false, "id", 6)?.versionCode)
        val beta = UpdateSelection.offer(manifest, true, "id", 6)
        assertEquals(9, beta?.versionCode)
        assertTrue(beta!!.urgent)
        assertNull(UpdateSelection.offer(manifest, false, "id", 7))
        assertNull(UpdateSelection.offer(UpdateManifest(channel(7, rollout = 0), null), false, "id", 6))
        val elsewhere = UpdateManifest(channel(7, url = "https://evil.example/a.apk"), channel(8, url = "http://127.0.0.1:81/b.apk"))
        assertNull(UpdateSelection.offer(elsewhere, true, "id", 6, ""))
        assertEquals(8, UpdateSelection.offer(elsewhere, true, "id", 6, "http://127.0.0.1:81")?.versionCode)
    }

    @Test
    fun manifestSignatureChecksEd25519() {
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val body = """{"schema":1}""".toByteArray()
        val signature = java.security.Signature.getInstance("Ed25519").run { initSign(keys.private); update(body); sign() }
        val key = Base64.getEncoder().encodeToString(keys.public.encoded)
        val sig = Base64.getEncoder().encodeToString(signature)
        assertTrue(ManifestSignature.verify(body, sig, key))
        assertFalse(ManifestSignature.verify(body.copyOf().also { it[2] = 'x'.code.toByte() }, sig, key))
    }
}
