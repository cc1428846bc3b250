/*
 * Checks the credits screens against the cloud server. signInToLynxce from AppTest covers the
 * balance and recharge; chatOnTheCloud covers usage and the low-balance banner. The wallet there
 * holds 0 credits, so the balance reads 0 and the chat shows the banner.
 */
package io.github.garnonor.octopbot.jobs

import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.net.ServerBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Credits: balance and recharge, usage by bot and by model, the low-balance banner. */
class CreditsTest : AppTest() {
    @Test
    fun balanceAndRechargeOpenTheCheckout() {
        signInToLynxce()
        see(string(R.string.credits_amount, "0"))
        tap(string(R.string.credits_amount, "0"), exact = false)
        see(string(R.string.credits_balance_label))
        tap(string(R.string.credits_recharge))
        var opened: android.net.Uri? = null
        // Keeps the first started activity's data. nextStartedActivity consumes what it returns,
        // so a later null must not erase a Uri already seen.
        until("checkout opened") {
            opened = shadowOf(app).nextStartedActivity?.data ?: opened
            opened != null
        }
        assertEquals("admin.lynxce.cn", opened!!.host)
        assertEquals("/recharge", opened!!.path)
        // The checkout is a web page opened on the recharge path with the boost tab selected.
        assertEquals("boost", opened!!.getQueryParameter("tab"))
    }

    /** Signs in to the cloud server stand-in (bot.lynxce.cn), whose wallet holds 0 credits, and opens the chief's chat. */
    private fun chatOnTheCloud() {
        runBlocking { ServerBackend.signInWithLynxce("https://bot.lynxce.cn", "bob@example.com", "secret", app.store) }
        launch("Chief")
        tap("Chief")
        see(string(R.string.chat_greeting, "Chief"))
    }

    @Test
    fun usageIsShownByBotAndByModel() {
        chatOnTheCloud()
        send("hello there")
        answered("Echo: hello there")
        activity.onBackPressedDispatcher.onBackPressed()
        // The banner belongs to the chat and must not show on the home screen.
        gone(string(R.string.chat_low_balance, "0"))
        tap(string(R.string.credits_amount, "0"), exact = false)
        see(string(R.string.credits_usage_by_bot))
        see(string(R.string.credits_usage_by_model))
        see("default")
        // Usage by bot lists the chief by name.
        assertTrue(shows("Chief"))
    }

    @Test
    fun lowBalanceBannerStaysDismissedAfterARestart() {
        chatOnTheCloud()
        val banner = string(R.string.chat_low_balance, "0")
        see(banner)
        tap(string(R.string.common_close))
        gone(banner)
        // The balance loads again after the restart: the banner would come with it.
        relaunch(string(R.string.credits_amount, "0"))
        tap("Chief")
        see(string(R.string.chat_greeting, "Chief"))
        // The dismissal must be remembered across the restart even though the balance, still 0,
        // loads again.
        assertTrue(!shows(banner))
    }
}
