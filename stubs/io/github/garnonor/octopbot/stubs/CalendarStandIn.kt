package io.github.garnonor.octopbot.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

/**
 * Stands in for the phone's system Calendar Provider (authority `com.android.calendar`), which
 * Robolectric lacks. It keeps calendars, events and reminders in an in-memory SQLite database under
 * the provider's own column names, and answers what device/CalendarConnector.kt asks:
 * - `calendars`: a query (selection and order as given);
 * - `instances/when/{begin}/{end}`: the events overlapping that range, as instances
 *   (`event_id`, `begin`, `end`, ... and the calendar's name and visibility);
 * - `events`: an insert; `events/{id}`: a query and an update;
 * - `reminders`: an insert.
 * Repeating events are not expanded: each event is one instance.
 */
class CalendarStandIn : ContentProvider() {
    private val db: SQLiteDatabase by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_access_level INTEGER, visible INTEGER, isPrimary INTEGER)")
            execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, eventTimezone TEXT, eventLocation TEXT, description TEXT, rrule TEXT, deleted INTEGER DEFAULT 0)")
            execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)")
            execSQL("CREATE VIEW EventRows AS SELECT Events.*, Calendars.calendar_displayName, Calendars.visible FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id")
        }
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val path = uri.pathSegments
        val columns = projection?.joinToString(", ") ?: "*"
        val where = selection?.let { " WHERE $it" }.orEmpty()
        val order = sortOrder?.let { " ORDER BY $it" }.orEmpty()
        return when {
            path == listOf("calendars") -> db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder)
            path.size == 4 && path[0] == "instances" && path[1] == "when" -> db.rawQuery(
                "SELECT $columns FROM (SELECT _id AS event_id, title, dtstart AS begin, dtend AS \"end\", allDay, " +
                    "eventLocation, description, calendar_displayName, visible FROM EventRows " +
                    "WHERE deleted = 0 AND dtstart < ? AND dtend > ?)$where$order",
                arrayOf(path[3], path[2]) + selectionArgs.orEmpty(),
            )
            path.size == 2 && path[0] == "events" ->
                db.query("EventRows", projection, "_id = ?", arrayOf(path[1]), null, null, sortOrder)
            else -> null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = when (uri.pathSegments) {
            listOf("events") -> "Events"
            listOf("reminders") -> "Reminders"
            else -> return null
        }
        val id = db.insert(table, null, values)
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val path = uri.pathSegments
        if (path.size != 2 || path[0] != "events") return 0
        return db.update("Events", values, "_id = ?", arrayOf(path[1]))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    // ---- hooks for tests ------------------------------------------------------------------------

    /** Adds a calendar the app may write to (visible, owner access); returns its id. */
    fun calendar(name: String, primary: Boolean = true): Long = db.insert("Calendars", null, ContentValues().apply {
        put("calendar_displayName", name)
        put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER)
        put("visible", 1)
        put("isPrimary", if (primary) 1 else 0)
    })

    /** Adds an event to [calendar] from [start] to [end] (epoch milliseconds); returns its id. */
    fun event(calendar: Long, title: String, start: Long, end: Long): Long = db.insert("Events", null, ContentValues().apply {
        put("calendar_id", calendar); put("title", title); put("dtstart", start); put("dtend", end)
    })

    /** The titles of the events kept, by id. */
    fun titles(): Map<Long, String> = db.rawQuery("SELECT _id, title FROM Events ORDER BY _id", null).use { c ->
        buildMap { while (c.moveToNext()) put(c.getLong(0), c.getString(1)) }
    }

    companion object {
        /** Registers a fresh provider under `com.android.calendar` for this test and returns it. */
        fun install(): CalendarStandIn = Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)
    }
}
