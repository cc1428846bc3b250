package io.github.garnonor.octopbot.jobs

import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Credits (job 17): the balance of an unpaid account and the recharge checkout link. */
class CreditsTest : AppTest() {
    @Test
    fun balanceAndRechargeOpenTheCheckout() {
        signInToLynxce()
        see(string(R.string.credits_amount, "0"))
        tap(string(R.string.credits_amount, "0"), exact = false)
        see(string(R.string.credits_balance_label))
        tap(string(R.string.credits_recharge))
        var opened: android.net.Uri? = null
        until("checkout opened") {
            opened = shadowOf(app).nextStartedActivity?.data ?: opened
            opened != null
        }
        assertEquals("admin.lynxce.cn", opened!!.host)
        assertEquals("/recharge", opened!!.path)
    }
}
