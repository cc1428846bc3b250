/*
 * Validates JSON arguments, turns them into epoch-millisecond spans and reads or writes the
 * Calendar Provider through the context's content resolver, answering with a JSON object or a
 * DeviceCatalog.error payload. events queries the Instances table over a bounded window. create
 * picks a writable calendar, inserts an event row and may add an alert reminder. update loads the
 * current row with event, merges the changes, writes them and reads the row back. instant and
 * stamp convert in opposite directions: timed values use the given zone, and all-day values use
 * UTC midnights with an exclusive end.
 */
package io.github.garnonor.octopbot.device

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import io.github.garnonor.octopbot.net.bool
import io.github.garnonor.octopbot.net.long
import io.github.garnonor.octopbot.net.str
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Reads and writes events through the Android system Calendar Provider.
 *
 * Invalid input and provider refusals are reported as [DeviceCatalog.error]
 * payloads.
 */
class CalendarConnector(private val context: Context) {

    /** Read and write access to the calendar. */
    val permissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    /**
     * True only when both read and write calendar permissions are granted; if either is missing
     * the result is false.
     */
    fun permitted(): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * A getter, so each access reads context.contentResolver again instead of caching it.
     */
    private val resolver get() = context.contentResolver

    /** Event instances between start and end, at most 500. */
    fun events(args: JsonObject, zone: ZoneId): JsonObject {
        // Each bound is parsed in zone and then passed through DeviceTimes.start or
        // DeviceTimes.end; a missing or unparseable value returns an error before any query runs.
        val start = DeviceTimes.parse(args.str("start"), zone)?.let { DeviceTimes.start(it, zone) }
            ?: return DeviceCatalog.error("start must be an ISO 8601 date or date-time.")
        val end = DeviceTimes.parse(args.str("end"), zone)?.let { DeviceTimes.end(it, zone) }
            ?: return DeviceCatalog.error("end must be an ISO 8601 date or date-time.")
        // Equal bounds are rejected as well, since they describe an empty window.
        if (!end.isAfter(start)) return DeviceCatalog.error("end must be after start.")
        // Exactly 62 days is allowed because only a strictly longer Duration fails.
        if (java.time.Duration.between(start, end) > java.time.Duration.ofDays(62)) {
            return DeviceCatalog.error("start and end may be at most 62 days apart.")
        }

        // The Instances URI takes the begin and end millis as two appended path segments, in that
        // order.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also {
                ContentUris.appendId(it, start.toInstant().toEpochMilli())
                ContentUris.appendId(it, end.toInstant().toEpochMilli())
            }.build()
        val columns = arrayOf(
            CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
        )
        return buildJsonObject {
            putJsonArray("events") {
                // Rows come only from visible calendars and are sorted by instance begin time.
                resolver.query(uri, columns, "${CalendarContract.Instances.VISIBLE} = 1", null,
                    "${CalendarContract.Instances.BEGIN} ASC"
                )?.use { c ->
                    var emitted = 0
                    // moveToNext is checked first, then the post-increment: counts 0 through 499
                    // pass, and the 501st row fails, so at most 500 objects are emitted. Column
                    // indexes follow the order of the columns array.
                    while (c.moveToNext() && emitted++ < 500) {
                        addJsonObject {
                            putEvent(c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3),
                                c.getInt(4) == 1, c.getString(5), c.getString(6), c.getString(7), zone)
                        }
                    }
                }
            }
        }
    }

    /** Create a one-off event, optionally with an alert reminder. */
    fun create(args: JsonObject, zone: ZoneId): JsonObject {
        // A title that is empty after trimming counts as missing.
        val title = args.str("title")?.trim()?.takeIf(String::isNotEmpty)
            ?: return DeviceCatalog.error("title is required.")
        val start = DeviceTimes.parse(args.str("start"), zone)
            ?: return DeviceCatalog.error("start must be an ISO 8601 date or date-time.")
        val end = DeviceTimes.parse(args.str("end"), zone)
            ?: return DeviceCatalog.error("end must be an ISO 8601 date or date-time.")

        // An explicit all_day flag wins; otherwise a date-only start makes the event all-day. A
        // date-time start with all_day true uses its local date.
        val allDay = args.bool("all_day") ?: (start is DeviceTime.Day)
        // For all-day events the end date is inclusive, so the same start and end day still gives
        // a valid one-day span.
        val (startMs, endMs) = span(start, end, allDay, zone)
            ?: return DeviceCatalog.error("end must be after start.")

        // Writes go to a visible calendar the app may write to, the primary one first.
        val (calendarId, calendarName) = writableCalendar()
            ?: return DeviceCatalog.error("There is no writable calendar on this phone.")

        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, startMs)
            put(CalendarContract.Events.DTEND, endMs)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            // An all-day event holds wall dates, stored in UTC.
            put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else zone.id)
            args.str("location")?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
            args.str("notes")?.let { put(CalendarContract.Events.DESCRIPTION, it) }
        }

        // insert returns null when the provider refuses the row; the new id is parsed from the
        // returned URI.
        val eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, values)
            ?: return DeviceCatalog.error("The calendar did not accept the event.")
        val id = ContentUris.parseId(eventUri)

        // A reminder is added only for 0 to 10,080 minutes; other values are skipped silently, and
        // the reminder insert's result is not checked, so it cannot fail the call.
        args.long("alarm_minutes")?.takeIf { it in 0L..10_080L }?.let { minutes ->
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, id)
                put(CalendarContract.Reminders.MINUTES, minutes)
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            })
        }

        return buildJsonObject {
            put("id", id.toString())
            put("title", title)
            // Times go back through stamp, so an all-day end shows the inclusive last date rather
            // than the stored exclusive one.
            put("start", stamp(startMs, allDay, zone, isEnd = false))
            put("end", stamp(endMs, allDay, zone, isEnd = true))
            put("calendar", calendarName)
        }
    }

    /** Update title/location/notes/times of a non-repeating event. */
    fun update(args: JsonObject, zone: ZoneId): JsonObject {
        // The id must parse as a Long after trimming.
        val id = args.str("event_id")?.trim()?.toLongOrNull()
            ?: return DeviceCatalog.error("event_id is not an event from device_calendar_events.")
        // event returns null for both absent and deleted rows.
        val current = event(id) ?: return DeviceCatalog.error("No event with id $id.")
        // Any row with a non-blank RRULE is refused before anything is written.
        if (current.recurring) {
            return DeviceCatalog.error(
                "Repeating events can't be changed from the chat; ask the user to edit it in the calendar app."
            )
        }

        val changes = ContentValues()
        // A blank title is ignored and does not clear the title, while location and notes accept
        // empty strings and so can be cleared.
        args.str("title")?.trim()?.takeIf { it.isNotEmpty() }?.let { changes.put(CalendarContract.Events.TITLE, it) }
        args.str("location")?.let { changes.put(CalendarContract.Events.EVENT_LOCATION, it) }
        args.str("notes")?.let { changes.put(CalendarContract.Events.DESCRIPTION, it) }

        // A value that is present but unparseable returns an error from update itself, through the
        // non-local return inside let.
        val start = args.str("start")?.let { DeviceTimes.parse(it, zone) ?: return DeviceCatalog.error("start must be an ISO 8601 date-time.") }
        val end = args.str("end")?.let { DeviceTimes.parse(it, zone) ?: return DeviceCatalog.error("end must be an ISO 8601 date-time.") }
        if (start != null || end != null) {
            // New times keep the event's existing all-day flag. If only start is given, the
            // duration is preserved: a 10:00–11:00 event moved to 14:00 ends at 15:00. If only end
            // is given, the start stays.
            val startMs = start?.let { instant(it, current.allDay, zone, isEnd = false) } ?: current.begin
            val endMs = end?.let { instant(it, current.allDay, zone, isEnd = true) }
                ?: if (start != null) startMs + (current.end - current.begin) else current.end
            if (endMs <= startMs) return DeviceCatalog.error("end must be after start.")
            changes.put(CalendarContract.Events.DTSTART, startMs)
            changes.put(CalendarContract.Events.DTEND, endMs)
        }

        // With nothing to change no update is issued, and the stored event is simply read back.
        if (changes.size() > 0) {
            val updated = resolver.update(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), changes, null, null,
            )
            // An update that touches zero rows is reported as a refusal.
            if (updated < 1) return DeviceCatalog.error("The calendar did not accept the change.")
        }
        // Re-reading makes the reply show the values the provider actually stored.
        val after = event(id) ?: return DeviceCatalog.error("No event with id $id.")
        return buildJsonObject { putEvent(id, after.title, after.begin, after.end, after.allDay, after.location, after.notes, after.calendar, zone) }
    }

    /**
     * A snapshot of one Events row, as read by event.
     */
    private class Event(
        val title: String?, val begin: Long, val end: Long, val allDay: Boolean,
        val location: String?, val notes: String?, val calendar: String?, val recurring: Boolean,
    )

    /**
     * Reads a single Events row by id; cursor indexes match the columns array.
     */
    private fun event(id: Long): Event? {
        val columns = arrayOf(
            CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.CALENDAR_DISPLAY_NAME, CalendarContract.Events.RRULE, CalendarContract.Events.DELETED,
        )
        return resolver.query(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), columns, null, null, null,
        )?.use { c ->
            if (!c.moveToFirst() || c.getInt(8) == 1) return null
            // Reaching here means the row exists and is not marked DELETED; otherwise null was
            // returned above.
            val begin = c.getLong(1)
            // A null DTEND falls back to begin, giving a zero-length span; recurring is true when
            // RRULE is non-blank.
            Event(c.getString(0), begin, if (c.isNull(2)) begin else c.getLong(2), c.getInt(3) == 1,
                c.getString(4), c.getString(5), c.getString(6), !c.getString(7).isNullOrBlank())
        }
    }

    /**
     * Considers only visible calendars with contributor access or higher, ordered primary first
     * and then by lowest _ID. The first row wins, and a null display name becomes an empty string.
     */
    private fun writableCalendar(): Pair<Long, String>? {
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME),
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}" +
                " AND ${CalendarContract.Calendars.VISIBLE} = 1",
            null, "${CalendarContract.Calendars.IS_PRIMARY} DESC, ${CalendarContract.Calendars._ID} ASC",
        )?.use { c ->
            if (c.moveToFirst()) return c.getLong(0) to (c.getString(1) ?: "")
        }
        return null
    }

    /**
     * Returns null unless the converted end is strictly after the converted start.
     */
    private fun span(start: DeviceTime, end: DeviceTime, allDay: Boolean, zone: ZoneId): Pair<Long, Long>? {
        val s = instant(start, allDay, zone, isEnd = false)
        val e = instant(end, allDay, zone, isEnd = true)
        return if (e > s) s to e else null
    }

    /**
     * Timed values go through DeviceTimes.start or DeviceTimes.end in zone. All-day values take
     * the date, using a Moment's local date, and an end adds one day: start day D and end day D
     * give D and D+1 at 00:00 UTC, a span of 86,400,000 ms.
     */
    private fun instant(value: DeviceTime, allDay: Boolean, zone: ZoneId, isEnd: Boolean): Long =
        if (!allDay) {
            (if (isEnd) DeviceTimes.end(value, zone) else DeviceTimes.start(value, zone))
                .toInstant().toEpochMilli()
        } else {
            // All-day rows live at UTC midnight, per the provider contract.
            val date = when (value) {
                is DeviceTime.Day -> value.date
                is DeviceTime.Moment -> value.time.toLocalDate()
            }
            (if (isEnd) date.plusDays(1) else date).atStartOfDay(java.time.ZoneOffset.UTC)
                .toInstant().toEpochMilli()
        }

    /**
     * Inverse of instant: timed millis are formatted in zone. All-day millis are read as a UTC
     * date, and an end steps back one day.
     */
    private fun stamp(millis: Long, allDay: Boolean, zone: ZoneId, isEnd: Boolean): String =
        if (!allDay) DeviceTimes.format(java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), zone))
        else {
            // Stored as UTC midnight; the calendar date it represents is the UTC one.
            val date = java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneOffset.UTC).toLocalDate()
            // Provider end is exclusive; present the inclusive wall date the user picked.
            DeviceTimes.format(if (isEnd) date.minusDays(1) else date)
        }

    /**
     * @param allDay an all-day event is always reported as spanning at least one day.
     */
    private fun kotlinx.serialization.json.JsonObjectBuilder.putEvent(
        id: Long, title: String?, begin: Long, end: Long, allDay: Boolean,
        location: String?, notes: String?, calendar: String?, zone: ZoneId,
    ) {
        // The floor keeps the reported end from falling before the start. For all-day rows it is
        // begin plus one day, so a zero-length row still reports end equal to its start date after
        // stamp subtracts a day.
        val floor = begin + if (allDay) DAY else 0L
        put("id", id.toString())
        put("title", title ?: "")
        put("start", stamp(begin, allDay, zone, isEnd = false))
        put("end", stamp(maxOf(end, floor), allDay, zone, isEnd = true))
        put("all_day", allDay)
        put("location", location.orEmpty())
        // Notes are cut to their first 2,000 characters.
        put("notes", notes.orEmpty().take(2_000))
        put("calendar", calendar.orEmpty())
    }

    private companion object {
        /**
         * Milliseconds in 24 hours, used only as the all-day floor in putEvent.
         */
        const val DAY = 86_400_000L
    }
}
