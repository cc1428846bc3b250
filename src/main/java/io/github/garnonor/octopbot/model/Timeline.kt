package io.github.garnonor.octopbot.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Conversation timeline: time separators shown before the first timed message and whenever the gap
 * from the previous message exceeds 10 minutes. These are pure functions of the message
 * timestamps and the clock.
 */
object Timeline {
    /**
     * Ten minutes is 600,000 ms. The gap must exceed this, so messages exactly 10 minutes apart
     * share a separator.
     */
    const val GAP_MILLIS: Long = 10 * 60 * 1000

    /** Whether a separator divides [previous] and [current] (epoch millis; previous null = first). */
    fun needsSeparator(previous: Long?, current: Long): Boolean {
        // A non-positive timestamp counts as untimed, and an untimed message never gets a
        // separator.
        if (current <= 0) return false
        val prev = previous ?: return true
        // An untimed predecessor counts like no predecessor, so the first timed message after
        // untimed ones still gets a separator.
        if (prev <= 0) return true
        return current - prev > GAP_MILLIS
    }

    /** Per-item separator flags for a message list (flag i is shown above item i). */
    fun separators(times: List<Long>): List<Boolean> = times.indices.map { i ->
        needsSeparator(times.getOrNull(i - 1), times[i])
    }

    /**
     * The user-visible label: today -> "HH:mm"; yesterday -> whatever [yesterday] makes of the time;
     * earlier this year -> date with month/day + time; older -> dated with year + time.
     */
    fun label(
        at: Long,
        now: Long,
        zone: ZoneId,
        locale: Locale,
        yesterday: (time: String) -> String,
    ): String {
        val time = Instant.ofEpochMilli(at).atZone(zone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val timeText = time.format(DateTimeFormatter.ofPattern("HH:mm", locale))
        val day = time.toLocalDate()
        // Only the language is checked, so every zh locale gets the Chinese date patterns whatever
        // its region.
        val chinese = locale.language == "zh"
        return when {
            day == today -> timeText
            // The callback receives the already formatted "HH:mm" text, not the timestamp.
            day == today.minusDays(1) -> yesterday(timeText)
            day.year == today.year -> {
                val pattern = if (chinese) "M月d日" else "MMM d"
                time.format(DateTimeFormatter.ofPattern(pattern, locale)) + " " + timeText
            }
            else -> {
                val pattern = if (chinese) "y年M月d日" else "MMM d, y"
                time.format(DateTimeFormatter.ofPattern(pattern, locale)) + " " + timeText
            }
        }
    }

    /** Sidebar grouping: today, yesterday, the previous 7 days, then earlier. */
    enum class Section { Today, Yesterday, Previous7Days, Earlier }

    /** The section a timestamp belongs to, by calendar-day distance from now (future days count as today). */
    fun section(
        at: Long?,
        now: Long,
        zone: ZoneId,
    ): Section {
        // A missing or non-positive updatedAt is put in Earlier, not Today.
        if (at == null || at <= 0) return Section.Earlier
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val day = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        // This counts calendar days in [zone], not 24-hour spans. For example, 23:59 yesterday and
        // 00:01 today are 1 day apart. A future day gives a negative count.
        val days = ChronoUnit.DAYS.between(day, today)
        return when {
            days <= 0L -> Section.Today
            days == 1L -> Section.Yesterday
            // This covers days 2 through 7.
            days <= 7L -> Section.Previous7Days
            else -> Section.Earlier
        }
    }

    /**
     * Filter by a search query (title contains, case-insensitive) and group into the fixed section
     * order, dropping empty sections. [now] is supplied by the caller.
     */
    fun group(
        conversations: List<ConversationSummary>,
        query: String,
        now: Long,
        zone: ZoneId,
    ): List<Pair<Section, List<ConversationSummary>>> {
        // A blank or whitespace-only query matches every conversation.
        val needle = query.trim()
        val matched = conversations.filter {
            needle.isEmpty() || it.title.contains(needle, ignoreCase = true)
        }
        val bucket = LinkedHashMap<Section, MutableList<ConversationSummary>>()
        // Conversations keep their input order within each section.
        matched.forEach { bucket.getOrPut(section(it.updatedAt, now, zone)) { mutableListOf() } += it }
        // The output follows the enum's declaration order, not the order in which sections first
        // appeared.
        return Section.entries.mapNotNull { section -> bucket[section]?.let { section to it } }
    }
}
