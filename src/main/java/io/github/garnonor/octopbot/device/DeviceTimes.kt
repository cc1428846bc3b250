package io.github.garnonor.octopbot.device

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

// Parses the times a calendar tool argument can carry: an offset instant, a naïve local time,
// or a bare date for an all-day span.
object DeviceTimes {

    /** Parses one moment, or a bare date meaning the whole day. Null when absent or
     *  unreadable. */
    fun parse(text: String?, zone: ZoneId): DeviceTime? {
        // A whitespace-only string counts as absent.
        val t = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null

        // An instant with its own offset (`2026-05-29T23:00:00+02:00`).
        runCatching { return DeviceTime.Moment(ZonedDateTime.parse(t).withZoneSameInstant(zone)) }

        // A naïve moment, read in the given zone.
        runCatching {
            // A space in place of `T` is accepted, so "date hour" text parses too. Each `return`
            // leaves `parse` on the first shape that reads, and a bare date fails both moment
            // parsers before reaching the date parser.
            return DeviceTime.Moment(LocalDateTime.parse(t.replace(' ', 'T')).atZone(zone))
        }

        // A bare date: an all-day span.
        runCatching { return DeviceTime.Day(LocalDate.parse(t)) }

        // None of the three shapes matched.
        return null
    }

    /** Where a span runs from. */
    fun start(time: DeviceTime, zone: ZoneId): ZonedDateTime = when (time) {
        is DeviceTime.Moment -> time.time
        is DeviceTime.Day -> time.date.atStartOfDay(zone)
    }

    /** Where a span runs to: end-exclusive at the boundary, so a bare date covers its whole
     *  day and the next span starts where it stopped. */
    fun end(time: DeviceTime, zone: ZoneId): ZonedDateTime = when (time) {
        is DeviceTime.Moment -> time.time
        is DeviceTime.Day -> time.date.plusDays(1).atStartOfDay(zone)
    }

    /** A moment as an ISO offset date-time, to the second. A bare date stays a date. */
    fun format(time: ZonedDateTime): String =
        time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    /**
     * `LocalDate.toString` gives ISO `yyyy-MM-dd`, with no time or offset.
     */
    fun format(date: LocalDate): String = date.toString()
}
