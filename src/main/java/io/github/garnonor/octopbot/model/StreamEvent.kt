package io.github.garnonor.octopbot.model

/** One event of a streamed reply. */
sealed interface StreamEvent {
    /**
     * Sealed, so a `when` over an event must handle all six kinds below.
     */
    data class Conversation(val id: String) : StreamEvent
    data class Text(val delta: String) : StreamEvent
    data class Thinking(val delta: String) : StreamEvent
    data class Tool(val id: String, val name: String, val done: Boolean) : StreamEvent
    data class Hitl(val request: HitlRequest) : StreamEvent

    /** A file attached to the reply. */
    data class Attachment(val file: FileAttachment) : StreamEvent
}
