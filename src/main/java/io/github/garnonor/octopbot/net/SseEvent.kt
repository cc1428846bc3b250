/*
 * One dispatched SSE frame: its event name, or null, and newline-joined data lines.
 */
package io.github.garnonor.octopbot.net

data class SseEvent(val event: String?, val data: String)
