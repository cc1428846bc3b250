package io.github.garnonor.octopbot.jobs

import android.content.Intent
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.device.HealthRationaleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 13: the device tools, asked for by the model in the phone-only chat, on the calendar and Health Connect stand-ins. */
class DeviceToolsChatTest : AppTest() {
    @Test
    fun rationaleScreenOpensFromItsIntent() {
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        val found = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(HealthRationaleActivity::class.java.name, found)
        val screen = ComposeProbe.launch(HealthRationaleActivity::class.java, intent).get()
        ComposeProbe.until("the rationale") { ComposeProbe.has(screen, string(R.string.health_rationale_title)) }
        ComposeProbe.click(screen, string(R.string.common_close))
        assertTrue(screen.isFinishing)
    }
}



