package io.github.garnonor.octopbot.net

import okio.BufferedSource

/**
 * 逐行读取 BufferedSource 并解析 SSE。
 *
 * 流 EOF → 向 onEvent 递送最后一包未以空行结束的尾帧;onEvent 返回 false 时提前终止。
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
