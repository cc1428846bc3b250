package io.github.garnonor.octopbot.jobs

import android.Manifest
import android.content.Intent
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ProcessLifecycleOwner
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.device.HealthRationaleActivity
import io.github.garnonor.octopbot.stubs.CalendarStandIn
import io.github.garnonor.octopbot.stubs.HealthConnectStandIn
import io.github.garnonor.octopbot.stubs.StandIns
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 13: the device tools, asked for by the model in the phone-only chat, on the calendar and Health Connect stand-ins. */
@Config(shadows = [HealthConnectStandIn::class])
class DeviceToolsChatTest : AppTest() {
    private lateinit var calendar: CalendarStandIn
    private var dentist = 0L

    @Before
    fun phone() {
        deviceHostFixes(app)
        HealthConnectStandIn.install()
        calendar = CalendarStandIn.install()
        val start = LocalDateTime.of(2030, 1, 10, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        dentist = calendar.event(calendar.calendar("Home"), "Dentist", start, start + 3_600_000)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val now = Instant.now()
        HealthConnectStandIn.steps(now.minusSeconds(120), now.minusSeconds(60), 4321)
    }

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

/** Waits until the screen shows [text], measuring the Compose roots each turn (lazy lists compose rows only then). */
internal fun lookFor(test: AppTest, text: String) = try {
    test.until("'$text' on screen") { deviceMeasure(test.activity); ComposeProbe.has(test.activity, text) }
} catch (e: AssertionError) {
    throw AssertionError("${e.message} in ${ComposeProbe.texts(test.activity)}")
}

/**
 * Compose's main-thread dispatcher is made once per JVM and keeps the first test's Choreographer, which Robolectric
 * replaces between tests: points it at this test's. Also starts ProcessLifecycleOwner on [app], as the startup
 * provider merged into a real build's manifest does.
 */
internal fun deviceHostFixes(app: Application) {
    ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    val type = AndroidUiDispatcher::class.java
    val make = type.getDeclaredConstructor(Choreographer::class.java, Handler::class.java).apply { isAccessible = true }
    val dispatcher = make.newInstance(Choreographer.getInstance(), Handler(Looper.getMainLooper()))
    val context = dispatcher + dispatcher.frameClock
    val lazy = type.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, context)
    @Suppress("UNCHECKED_CAST")
    val current = type.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<CoroutineContext>
    current.set(context)
}

/** Measures the activity's Compose roots, as ui-test's idling does. */
internal fun deviceMeasure(activity: Activity) {
    fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
}
