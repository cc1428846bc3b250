/*
 * Unit tests for pure functions. They cover Timeline.label with a fixed now in UTC, how
 * HitlAnswers turns chosen options, free text and composer text into one reply, and how Mentions
 * resolves member ids and finds the mention being typed.
 */
package io.github.garnonor.octopbot.model

import io.github.garnonor.octopbot.net.Mentions
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pure rules: the timeline's day labels, HITL answers, group mentions. */
class ModelRulesTest {
    /**
     * Turns an ISO zoned timestamp into the epoch milliseconds that Timeline.label takes.
     */
    private fun at(text: String) = ZonedDateTime.parse(text).toInstant().toEpochMilli()

    @Test
    fun dayLabels() {
        val now = at("2024-06-15T12:00:00Z")
        fun label(t: String, locale: Locale = Locale.US) =
            Timeline.label(at(t), now, ZoneOffset.UTC, locale) { "Yesterday $it" }
        // For the same day, only the time is shown. The previous day goes through the yesterday
        // lambda. Earlier dates in the same year show month and day, and another year adds the
        // year. Locale.CHINA changes the date form.
        assertEquals("09:05", label("2024-06-15T09:05:00Z"))
        assertEquals("Yesterday 23:10", label("2024-06-14T23:10:00Z"))
        assertEquals("Mar 3 08:00", label("2024-03-03T08:00:00Z"))
        assertEquals("3月3日 08:00", label("2024-03-03T08:00:00Z", Locale.CHINA))
        assertEquals("Dec 31, 2023 08:00", label("2023-12-31T08:00:00Z"))
    }

    @Test
    fun hitlAnswers() {
        val color = HitlQuestion("Which colour?", "Color", listOf(HitlOption("Red", null), HitlOption("Blue", null)), true)
        val size = HitlQuestion("Which size?", null, listOf(HitlOption("S", null)), false)
        // Chosen indices come out in option order (Red; Blue), index 7 past the options adds
        // nothing, and the trimmed other text follows. The header is the short label Color, and
        // the unanswered size question is left out.
        assertEquals(
            "Color: Red; Blue; teal",
            HitlAnswers.format(listOf(color, size), listOf(HitlAnswer(setOf(1, 0, 7), " teal "), HitlAnswer())),
        )
        // The composer text answers the question that has no answer, labelled with its full text
        // since its short label is null.
        assertEquals(
            "Color: Red\nWhich size?: large",
            HitlAnswers.withComposerText(listOf(color, size), listOf(HitlAnswer(setOf(0))), "large"),
        )
        // With no answers, only the trimmed composer text is returned.
        assertEquals("just this", HitlAnswers.withComposerText(listOf(color, size), emptyList(), " just this "))
    }

    @Test
    fun mentions() {
        val members = listOf(Mentions.Member("inky", "Inky"), Mentions.Member("inky2", "Second"), Mentions.Member("x", "Second"))
        // Ids come back in first-mention order without repeats, and @Inky matches inky. me@inky is
        // not a mention, and @Second, a name two members share, adds no x.
        assertEquals(listOf("inky2", "inky"), Mentions.resolve("@inky2 and @Inky, @inky again, @Second, me@inky", members))
        // The @ word still being typed at the end is the active query; an @ inside a word gives
        // null.
        assertEquals("In", Mentions.activeQuery("hello @In"))
        assertEquals(null, Mentions.activeQuery("mail me@host"))
    }
}
