package io.github.garnonor.octopbot.jobs

import android.Manifest
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.ComposeProbe.text
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppLocale
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.store.Appearance
import io.github.garnonor.octopbot.store.SpeechRate
import io.github.garnonor.octopbot.store.TextSize
import io.github.garnonor.octopbot.stubs.HealthConnectStandIn
import io.github.garnonor.octopbot.stubs.StandIns
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Settings: the choices are kept over a restart; cache, sign-out, account switch and deletion. */
class SettingsTest : AppTest() {
    /**
     * A getter, so each read blocks for the store's current first value rather than a snapshot
     * taken when the test was built.
     */
    private val settings get() = runBlocking { app.store.settings.first() }

    @After
    fun followTheSystemAgain() {
        // The night mode is process-wide and the next test's application reads it from the store before its reset.
        editStore { app.store.setAppearance(Appearance.System) }
        // Both the store and AppCompatDelegate's default are reset, since the mode is read back
        // from the store by the next application.
        AppCompatDelegate.setDefaultNightMode(Appearance.System.nightMode)
        HealthConnectStandIn.uninstall()
    }

    private fun openSettings() {
        tap(string(R.string.settings_title))
        see(string(R.string.settings_switch_account))
    }

    /** Opens the picker of the row [row] and picks [option]. */
    private fun pick(row: Int, option: String) {
        // The row is tapped by partial match because its text may also hold its current value; the
        // option is matched exactly.
        tap(string(row), exact = false)
        tap(option)
        // The picker counts as closed once no node's text equals the option alone.
        until("'$option' picked") { ComposeProbe.nodes(activity).none { it.text() == option } }
    }

    /** Whether the switch of the row titled [label] is on. */
    private fun switchedOn(label: String): Boolean {
        // Local extension collecting a node and all its descendants, so the switch may sit at any
        // depth inside the row.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        val row = ComposeProbe.nodes(activity).first { it.text() == label }
        // firstNotNullOf throws if the row holds no toggleable node; otherwise the first state
        // found decides.
        return row.all().firstNotNullOf { it.config.getOrNull(SemanticsProperties.ToggleableState) } == ToggleableState.On
    }

    @Test
    fun choicesAreKeptAndShownAfterARestart() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        HealthConnectStandIn.install()
        HealthConnectStandIn.grant(context, "android.permission.health.READ_STEPS")
        signInToLynxce()
        openSettings()
        val switches = listOf(R.string.settings_haptics, R.string.settings_expand_reasoning, R.string.settings_read_aloud,
            R.string.settings_notify, R.string.settings_device_calendar, R.string.settings_device_health).map { string(it) }
        // Each switch is tapped once, so each flips from its start value; the expected list below
        // means haptics and notifications start on and the other four start off.
        for (label in switches) tap(label)
        // Light, as this host's system is: dark would recreate the activity, which Robolectric's controller cannot
        // do with frames paused.
        pick(R.string.settings_appearance, string(R.string.settings_appearance_light))
        pick(R.string.settings_text_size, string(R.string.settings_text_large))
        pick(R.string.settings_speech_rate, string(R.string.settings_speed_fast))
        pick(R.string.settings_language, "English")
        // The store is written asynchronously, so this waits for two of the last values set before
        // reading them all.
        until("settings stored") { settings.deviceHealth && settings.speechRate == SpeechRate.Fast }
        with(settings) {
            assertEquals(listOf(false, true, true, false, true, true),
                listOf(haptics, expandReasoning, readAloud, notifications, deviceCalendar, deviceHealth))
            assertEquals(Triple(Appearance.Light, TextSize.Large, SpeechRate.Fast), Triple(appearance, textSize, speechRate))
        }
        // The light appearance is applied as AppCompatDelegate's MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // The language row reads the locale as it is drawn: a phone redraws on the locale's change, Robolectric does
        // not, so the row shows it after the restart.
        assertEquals("en", AppLocale.tag())

        // The restart must show home, so the session and every choice are read back from the
        // store.
        relaunch(string(R.string.bot_new))
        openSettings()
        for (shown in listOf(R.string.settings_appearance_light, R.string.settings_text_large, R.string.settings_speed_fast)) {
            see(string(shown))
        }
        see("${string(R.string.settings_language)} English")
        // The same six values read from the redrawn switches show the choices came back after the
        // restart.
        assertEquals(listOf(false, true, true, false, true, true), switches.map { switchedOn(it) })
    }

    @Test
    fun clearingTheCacheRemovesTheCachedFiles() {
        signInToLynxce()
        // The file is made under the cache's shared/files directory, creating its parents first,
        // so clearing must remove nested cached files.
        val cached = File(app.cacheDir, "shared/files/reply.txt").apply { parentFile!!.mkdirs(); writeText("cached") }
        openSettings()
        tap(string(R.string.settings_clear_cache))
        tap(string(R.string.settings_clear))
        see(string(R.string.settings_cache_cleared))
        assertFalse(cached.exists())
    }

    @Test
    fun signingOutIsNotUndoneByTheNextStart() {
        signInToLynxce()
        openSettings()
        tap(string(R.string.settings_sign_out))
        // The first tap asks for confirmation; tapLast confirms the sign-out.
        tapLast(string(R.string.settings_sign_out))
        see(string(R.string.onboarding_lynxce_account))
        // The grant is dropped asynchronously, so its removal is awaited before the restart, which
        // must then land on onboarding.
        until("grant forgotten") { runBlocking { app.store.lynxceGrant() } == null }
        relaunch(string(R.string.onboarding_lynxce_account))
        // No new-bot control means home was not restored.
        assertFalse(shows(string(R.string.bot_new)))
    }

    @Test
    fun switchingAccountKeepsTheServerAddress() {
        runBlocking { ServerBackend.signInWithLynxce(StandIns.ownOrigin, "cy@example.com", "secret", app.store) }
        launch(string(R.string.bot_new))
        openSettings()
        tap(string(R.string.settings_switch_account))
        see(string(R.string.server_next))
        see(StandIns.ownOrigin)
        // Switching account ends the server session while lastServer keeps the origin shown on the
        // server screen.
        until("sign-out done") { runBlocking { app.store.serverSession() } == null }
        assertEquals(StandIns.ownOrigin, runBlocking { app.store.lastServer() })
    }

    @Test
    fun deletingTheAccountIsRecordedAndSignsOut() {
        signInToLynxce()
        openSettings()
        tap(string(R.string.settings_delete_account))
        tapLast(string(R.string.settings_delete_account))
        see(string(R.string.settings_delete_account_done))
        see(string(R.string.onboarding_lynxce_account))
        // The deletion was requested exactly once, for ACCOUNT, the account signed in above.
        assertEquals(listOf(ACCOUNT), StandIns.lynxce.deletionRequested())
        until("grant forgotten") { runBlocking { app.store.lynxceGrant() } == null }
    }
}
