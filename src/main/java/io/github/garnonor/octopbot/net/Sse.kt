package io.github.garnonor.octopbot.net

import okio.BufferedSource

/**
 * Reads the BufferedSource line by line and parses it as SSE.
 *
 * At EOF, a last frame not ended by a blank line still goes to onEvent; onEvent returning false stops early.
 */
fun BufferedSource.forEachSseEvent(onEvent: (SseEvent) -> Boolean) {
    val parser = SseParser()
    while (true) {
        val line = readUtf8Line() ?: break
        val event = parser.feed(line) ?: continue
        if (!onEvent(event)) return
    }
    // Reached only at EOF; an early false return above skips this unterminated frame.
    parser.finish()?.let { onEvent(it) }
}
