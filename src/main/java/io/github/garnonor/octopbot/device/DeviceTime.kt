package io.github.garnonor.octopbot.device

import java.time.LocalDate
import java.time.ZonedDateTime

// One time on the device's calendar, in either of the two shapes a tool argument can take.
sealed interface DeviceTime {
    /** A moment in time. */
    data class Moment(val time: ZonedDateTime) : DeviceTime

    /** A whole day, given as a bare date with no hour. */
    data class Day(val date: LocalDate) : DeviceTime
}
