package io.github.garnonor.octopbot.net

/**
 * 增量 SSE 帧解析器。按 W3C event-stream 规范:累积 data: 行,空行触发派发。
 *
 * 调用方 [forEachSseEvent] 负责从 BufferedSource 逐行取。
 */
class SseParser {
    private val data = mutableListOf<String>()
    private var name: String? = null

    fun feed(rawLine: String): SseEvent? {
        // Strip a trailing CR so that CRLF input still yields an empty, dispatching line.
        val line = rawLine.removeSuffix("\r")
        if (line.isEmpty()) return flush()
        if (line.startsWith(":")) return null // 注释行
        val colon = line.indexOf(':')
        val field = if (colon >= 0) line.substring(0, colon) else line
        // Only one leading space is dropped, so "data:  x" keeps " x"; a field with no colon gets
        // an empty value.
        val value = if (colon >= 0) line.substring(colon + 1).removePrefix(" ") else ""
        when (field) {
            "event" -> name = value
            "data" -> data.add(value)
            // id/retry 字段忽略
        }
        return null
    }

    /**
     * 流结束时调用:如果在空行前已有累积,把它当作合法事件派发出来。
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
