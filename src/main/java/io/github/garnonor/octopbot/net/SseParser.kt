package io.github.garnonor.octopbot.net

/**
 * Incremental SSE frame parser, after the W3C event-stream format: data: lines accumulate and a blank line dispatches them.
 *
 * The caller, [forEachSseEvent], reads the BufferedSource line by line.
 */
class SseParser {
    private val data = mutableListOf<String>()
    private var name: String? = null

    fun feed(rawLine: String): SseEvent? {
        // Strip a trailing CR so that CRLF input still yields an empty, dispatching line.
        val line = rawLine.removeSuffix("\r")
        if (line.isEmpty()) return flush()
        if (line.startsWith(":")) return null // a comment line
        val colon = line.indexOf(':')
        val field = if (colon >= 0) line.substring(0, colon) else line
        // Only one leading space is dropped, so "data:  x" keeps " x"; a field with no colon gets
        // an empty value.
        val value = if (colon >= 0) line.substring(colon + 1).removePrefix(" ") else ""
        when (field) {
            "event" -> name = value
            "data" -> data.add(value)
            // id and retry fields are ignored
        }
        return null
    }

    /**
     * Called at the end of the stream: what accumulated before a blank line came is dispatched as a proper event.
     */
    fun finish(): SseEvent? = flush()

    private fun flush(): SseEvent? {
        // A blank line with nothing buffered yields no event, so repeated blank lines are
        // harmless.
        if (data.isEmpty() && name == null) return null
        val ev = SseEvent(name, data.joinToString("\n"))
        name = null
        data.clear()
        return ev
    }
}
