package io.github.garnonor.octopbot.jobs

import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.stubs.StandIns
import org.junit.Assert.assertFalse
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/**
 * The ways in: Lynxce by password or one-time code, an own server, phone-only with a local
 * model server; each saved sign-in is restored by a later start without signing in again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // phone-only, which outlives its test here, comes last
class SignInTest : AppTest() {
    private val onboarding get() = string(R.string.onboarding_lynxce_account)

    /** Home is up: its add button (described as "new bot") is on screen. */
    private fun seeHome() = until("home screen") { activity.texts.any { it == string(R.string.bot_new) } }

    /** Starts the app again, as after a restart, and sees home without signing in. */
    private fun relaunchToHome() {
        relaunch(string(R.string.bot_new))
        seeHome()
        assertFalse(shows(onboarding))
    }

    @Test
    fun passwordSignInIsRestoredAtStart() {
        StandIns.lynxce.addAccount("ann@example.com", "secret")
        launch(onboarding)
        tap(string(R.string.onboarding_use_password))
        type("ann@example.com", 0)
        type("wrong", 1)
        tap(string(R.string.onboarding_sign_in))
        see("Wrong account or password")
        type("secret", 1)
        tap(string(R.string.onboarding_sign_in))
        seeHome()
        // The account's models are there without a restart, though the screen that signed in is gone.
        tap(string(R.string.settings_title))
        tap(string(R.string.settings_model), exact = false)
        tap(string(R.string.models_lynxce_auto), exact = false)
        see("Stand-in chat")
        relaunchToHome()
    }

    @Test
    fun codeSignInThroughTheCloudRejectsAWrongCode() {
        StandIns.cloud.cloudAvailable = true
        launch(onboarding)
        type("bob@example.com", 0)
        tap(string(R.string.onboarding_get_code))
        see(string(R.string.onboarding_code_sent))
        val code = StandIns.cloud.codeFor("bob@example.com")!!
        type("000000", 1)
        see(string(R.string.error_code_invalid))
        type(code, 1)
        seeHome()
    }

    @Test
    fun ownServerSignInIsRestoredAtStart() {
        launch(onboarding)
        tap(string(R.string.onboarding_server))
        type("not an address")
        tap(string(R.string.server_next))
        see(string(R.string.server_address_invalid))
        type(StandIns.ownOrigin)
        // A probe cut off by a rotation shows no failure, and the screen probes again.
        StandIns.own.delayMs = 3_000
        tap(string(R.string.server_next))
        recreate()
        StandIns.own.delayMs = 30
        assertFalse(shows(string(R.string.error_network)))
        tap(string(R.string.server_next))
        see(string(R.string.server_sign_in_lynxce))
        tap(string(R.string.onboarding_use_password))
        type("cy@example.com", 0)
        type("secret", 1)
        tap(string(R.string.onboarding_sign_in))
        seeHome()
        relaunchToHome()
    }

    @Test
    fun phoneOnlyWithALocalModelServerIsRestoredAtStart() {
        launch(onboarding)
        tap(string(R.string.onboarding_own_model), exact = false)
        tap(string(R.string.models_setup_local), exact = false)
        type(StandIns.localModelOrigin)
        tap(string(R.string.models_local_connect))
        see(string(R.string.models_local_use))
        tap(string(R.string.models_local_use))
        see("local-chat")
        tap(string(R.string.models_setup_start))
        seeHome()
        relaunchToHome()
    }
}
