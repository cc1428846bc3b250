package io.github.garnonor.octopbot.device

import io.github.garnonor.octopbot.net.bool
import io.github.garnonor.octopbot.net.long
import io.github.garnonor.octopbot.net.str
import kotlinx.serialization.json.JsonObject
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Turns a calendar or reminder call's arguments into the rows of the card shown before it runs —
 * what is about to be added, in words the user can read, not the JSON that is sent.
 */
object DevicePreview {

    /** Which part of the card a row fills. */
    enum class Field { Title, Time, Location, Notes, Alert }

    /** The rows of the card for one device call, in display order. */
    fun rows(
        args: JsonObject?,
        zone: ZoneId,
        locale: Locale,
    ): List<Pair<Field, String>> {
        // With no arguments the card has no rows, not a Time row made from absent times.
        if (args == null) return emptyList()

        val start = DeviceTimes.parse(args.str("start"), zone)
        val end = DeviceTimes.parse(args.str("end"), zone)
        // An explicit `all_day` wins. Otherwise a bare-date start makes the whole call all-day,
        // which also shows a moment-shaped end as its date only.
        val allDay = args.bool("all_day") ?: (start is DeviceTime.Day)

        fun describe(t: DeviceTime?): String? = when (t) {
            null -> null
            is DeviceTime.Day -> {
                // A bare date has no hour or zone, so it is shown as a date in any case.
                val shown = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
                t.date.format(shown)
            }
            is DeviceTime.Moment -> when {
                allDay -> t.time.withZoneSameInstant(zone).toLocalDate().format(
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale),
                )
                else -> t.time.withZoneSameInstant(zone).format(
                    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                        .withLocale(locale),
                )
            }
        }

        // Unreadable or absent times drop out, and `distinct` folds an end that reads the same as
        // its start, so an all-day call within one date shows one date with no dash.
        val spell = listOf(start, end).mapNotNull(::describe).distinct().joinToString(" – ")

        // A blank or whitespace-only field gives no row. Rows keep this order: Title, Time,
        // Location, Notes, Alert. Alert shows the bare minute count.
        return listOfNotNull(
            args.str("title")?.trim()?.takeIf { it.isNotEmpty() }?.let { Field.Title to it },
            spell.takeIf { it.isNotEmpty() }?.let { Field.Time to it },
            args.str("location")?.trim()?.takeIf { it.isNotEmpty() }?.let { Field.Location to it },
            args.str("notes")?.trim()?.takeIf { it.isNotEmpty() }?.let { Field.Notes to it },
            args.long("alarm_minutes")?.let { Field.Alert to it.toString() },
        )
    }
}
