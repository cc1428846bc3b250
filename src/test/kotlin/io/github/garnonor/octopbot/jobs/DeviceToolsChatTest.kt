/*
 * Runs the device tools end to end: the model, through chat, asks for calendar and health tools,
 * and their results show in the chat. Before each test, phone() installs CalendarStandIn and
 * HealthConnectStandIn and fills them with one event and one step record. It also grants calendar
 * access and step reading; noHealthConnect removes Health Connect after each test. Most tests go
 * phone-only through chat(); one goes to the own server through openChief. The text sent names a
 * tool and its arguments as key=value pairs.
 */
package io.github.garnonor.octopbot.jobs

import android.Manifest
import android.content.Intent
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
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The device tools, asked for by the model in the phone-only chat, on the calendar and Health Connect stand-ins. */
@Config(shadows = [HealthConnectStandIn::class])
class DeviceToolsChatTest : AppTest() {
    private lateinit var calendar: CalendarStandIn
    /**
     * Id of the Dentist event, checked after a declined write to show that the calendar gained
     * nothing.
     */
    private var dentist = 0L

    @Before
    fun phone() {
        HealthConnectStandIn.install()
        calendar = CalendarStandIn.install()
        // 10:00 local time on 2030-01-10, inside the January range the tests ask for. The event
        // ends 3,600,000 ms (one hour) later.
        val start = LocalDateTime.of(2030, 1, 10, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        dentist = calendar.event(calendar.calendar("Home"), "Dentist", start, start + 3_600_000)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val now = Instant.now()
        // A one-minute record of 4321 steps that ends a minute before now.
        HealthConnectStandIn.steps(now.minusSeconds(120), now.minusSeconds(60), 4321)
        // Only step reading is granted, so the weight summary below is refused.
        HealthConnectStandIn.grant(app, "android.permission.health.READ_STEPS")
    }

    @After
    fun noHealthConnect() = HealthConnectStandIn.uninstall()

    /** Phone-only on the local model server stand-in, calendar and health switched on, in the chief's chat. */
    private fun chat() {
        runBlocking {
            // The local model server is added and its first model chosen before phoneOnly sends
            // turns to it.
            val server = app.phoneModels.addLocal(StandIns.localModelOrigin)
            app.phoneModels.useLocal(server.id, server.models.first().id)
            app.store.setDeviceCalendar(true)
            app.store.setDeviceHealth(true)
        }
        app.phoneModels.phoneOnly = true
        launch("Chief")
        tap("Chief")
    }

    /** Sends [text] and waits for the approval card of the write it asks for. */
    private fun askToWrite(text: String) {
        send(text)
        see(string(R.string.hitl_approval_title))
    }

    @Test
    fun listsCalendarEvents() {
        chat()
        send("device_calendar_events start=2030-01-01 end=2030-01-31")
        see("device_calendar_events returned")
        see("Dentist")
    }

    @Test
    fun ownServerReadsTheCalendarWithTheValuesOfTheText() {
        // Only the calendar switch is needed here: this path goes to the own server, not a local
        // model.
        runBlocking { app.store.setDeviceCalendar(true) }
        openChief()
        send("device_calendar_events start=2030-01-01 end=2030-01-31")
        see("device_calendar_events returned")
        see("Dentist")
    }

    @Test
    fun createsAnEventOnlyAfterApproval() {
        chat()
        askToWrite("device_calendar_create_event title=Lunch start=2030-01-11T12:00 end=2030-01-11T13:00")
        tap(string(R.string.common_cancel))
        // Cancelling sends a declined error back to the model, and the calendar keeps only the
        // Dentist event.
        see("device_calendar_create_event returned: {\"error\":\"The user declined.\"}")
        assertEquals(mapOf(dentist to "Dentist"), calendar.titles())

        askToWrite("device_calendar_create_event title=Lunch start=2030-01-11T12:00 end=2030-01-11T13:00")
        tap(string(R.string.device_add))
        // After approval the event is written asynchronously, so the test polls the calendar until
        // it appears.
        until("the event in the calendar") { "Lunch" in calendar.titles().values }
        // The tool result names the calendar the event went into.
        see("\"calendar\":\"Home\"")
    }

    @Test
    fun summarisesHealthData() {
        chat()
        send("device_health_summary")
        see("\"steps\":4321")
    }

    @Test
    fun reportsAMissingHealthPermission() {
        chat()
        send("device_health_summary metrics=weight")
        // Weight was not granted, so the summary refuses with this text.
        see("The user has not allowed reading these health metrics.")
    }

    @Test
    fun rationaleScreenOpensFromItsIntent() {
        // Health Connect shows an app's permission rationale through this action, so the manifest
        // must route it to HealthRationaleActivity.
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        val found = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(HealthRationaleActivity::class.java.name, found)
        val screen = ComposeProbe.launch(HealthRationaleActivity::class.java, intent).get()
        ComposeProbe.until("the rationale") { ComposeProbe.has(screen, string(R.string.health_rationale_title)) }
        // Close must finish the activity.
        ComposeProbe.click(screen, string(R.string.common_close))
        assertTrue(screen.isFinishing)
    }
}
