/*
 * Calls the calendar and health tools of DeviceConnectors, and its run dispatch, directly with
 * hand-written JSON arguments. Each test compares the exact text each call returns under "error".
 * setUp installs KeyStoreStandIn, grants both calendar permissions and builds the connectors over
 * a fresh AppStore. Every test therefore starts on a Robolectric device with calendar permissions
 * but no writable calendar and no Health Connect.
 */
package io.github.garnonor.octopbot.device

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.net.str
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.stubs.KeyStoreStandIn
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each device tool checks its arguments and refuses wrong ones with a plain error for the model. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class DeviceToolsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val zone = ZoneOffset.UTC
    private lateinit var connectors: DeviceConnectors

    @Before
    fun setUp() {
        // Installed before the AppStore below is created.
        KeyStoreStandIn.install()
        // With these granted, the calendar refusals below come from the arguments and not from a
        // missing permission.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        connectors = DeviceConnectors(context, AppStore(context))
    }

    /**
     * Turns a JSON object literal into the argument object the tools take. A literal that is not
     * an object would throw here.
     */
    private fun args(json: String): JsonObject = Json.parseToJsonElement(json).jsonObject
    /**
     * Reads the "error" string of a tool result through net.str.
     */
    private fun JsonObject.error() = str("error")

    @Test
    fun calendarEventsRefusesBadRanges() {
        // A function reference, so each assertion reads as a call with its arguments and zone.
        val events = connectors.calendar::events
        assertEquals("start must be an ISO 8601 date or date-time.", events(args("""{"start":"soon","end":"2024-06-02"}"""), zone).error())
        assertEquals("end must be after start.", events(args("""{"start":"2024-06-02T10:00","end":"2024-06-02T09:00"}"""), zone).error())
        // 2024-01-01 to 2024-06-01 spans 152 days (2024 is a leap year), over the 62-day limit,
        // even though end is after start.
        assertEquals("start and end may be at most 62 days apart.", events(args("""{"start":"2024-01-01","end":"2024-06-01"}"""), zone).error())
    }

    @Test
    fun calendarCreateRefusesWrongArguments() {
        val create = connectors.calendar::create
        // A title of only whitespace counts as missing.
        assertEquals("title is required.", create(args("""{"title":" ","start":"2024-06-02","end":"2024-06-02"}"""), zone).error())
        // A missing end gets the same message as an unparseable one.
        assertEquals("end must be an ISO 8601 date or date-time.", create(args("""{"title":"A","start":"2024-06-02"}"""), zone).error())
        // Equal start and end are refused: end must be strictly later.
        assertEquals("end must be after start.", create(args("""{"title":"A","start":"2024-06-02T10:00","end":"2024-06-02T10:00"}"""), zone).error())
        // Right arguments, but this phone (Robolectric) has no calendar to write to.
        assertEquals("There is no writable calendar on this phone.", create(args("""{"title":"A","start":"2024-06-02","end":"2024-06-02"}"""), zone).error())
    }

    @Test
    fun calendarUpdateRefusesUnknownEvents() {
        val update = connectors.calendar::update
        // An id that is not a number is refused before any lookup.
        assertEquals("event_id is not an event from device_calendar_events.", update(args("""{"event_id":"abc"}"""), zone).error())
        // A numeric id with no event on the device is reported with that id.
        assertEquals("No event with id 5.", update(args("""{"event_id":"5","title":"B"}"""), zone).error())
    }

    @Test
    fun healthAndUnknownToolsAreRefused() = runBlocking {
        // Robolectric has no Health Connect: the summary refuses before reading its arguments.
        assertEquals("Health Connect is not available on this phone.", connectors.health.summary(args("""{"metrics":["steps"]}"""), zone).error())
        // A tool name that run does not know is refused, with the name in the message.
        assertEquals("device_nope is not available on this phone.", connectors.run("device_nope", args("{}")).error())
    }
}
