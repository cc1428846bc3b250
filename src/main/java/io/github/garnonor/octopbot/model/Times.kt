package io.github.garnonor.octopbot.model

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

object Times {
    /** Parses an ISO-8601 timestamp ("...+00:00" or a naive "2024-05-01T10:00:00", read as UTC) to epoch millis. */
    fun parseIso(text: String?): Long? {
        if (text.isNullOrBlank()) return null
        return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrElse {
            // A space between date and time is accepted. Text that fits neither format gives null
            // rather than throwing.
            runCatching { LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli() }
                .getOrNull()
        }
    }

    /**
     * The result is always UTC with a trailing Z.
     */
    fun iso(millis: Long): String = Instant.ofEpochMilli(millis).toString()

    /** Epoch numbers in seconds or millis, rescaling seconds-since-epoch to millis. */
    fun epochMillis(value: Double): Long = if (value > 1e12) value.toLong() else (value * 1000).toLong()
}
