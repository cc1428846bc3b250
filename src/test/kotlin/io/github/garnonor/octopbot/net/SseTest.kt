/*
 * Checks forEachSseEvent on a source that yields at most 3 bytes per read, so line endings and
 * multi-byte UTF-8 characters fall across reads. It covers parsing of event, data and comment
 * lines, and stopping when the callback returns false.
 */
package io.github.garnonor.octopbot.net

import okio.Buffer
import okio.Source
import okio.Timeout
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class SseTest {
    /** A source that hands out at most [chunk] bytes per read, as a slow network does. */
    private fun trickle(text: String, chunk: Long = 3) = object : Source {
        val all = Buffer().writeUtf8(text)
        // Copies at most chunk bytes per read and returns -1 once the text is used up.
        override fun read(sink: Buffer, byteCount: Long): Long =
            if (all.size == 0L) -1 else all.read(sink, minOf(byteCount, chunk))
        override fun timeout() = Timeout.NONE
        override fun close() {}
    }.buffer()

    private fun events(text: String): List<SseEvent> =
        mutableListOf<SseEvent>().also { out -> trickle(text).forEachSseEvent { out += it; true } }

    @Test
    fun framesSurviveChunkBoundaries() {
        // CRLF and LF endings are mixed and the comment line is skipped. Two data lines join with
        // a newline, losing only one leading space, and the last event is emitted without a
        // closing blank line.
        val text = "event: delta\r\ndata: {\"t\":\"héllo\"}\r\n\r\n: ping\n\ndata: a\ndata:  b\n\nevent: done\ndata: end"
        assertEquals(
            listOf(SseEvent("delta", "{\"t\":\"héllo\"}"), SseEvent(null, "a\n b"), SseEvent("done", "end")),
            events(text),
        )
    }

    @Test
    fun falseStopsReadingAndDropsTheTail() {
        val seen = mutableListOf<SseEvent>()
        // Returning false after the first event stops reading, so events 2 and 3 are never
        // delivered.
        trickle("data: 1\n\ndata: 2\n\ndata: 3").forEachSseEvent { seen += it; false }
        assertEquals(listOf(SseEvent(null, "1")), seen)
    }
}
