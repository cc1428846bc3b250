package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.model.BotMotion
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.HitlRequest

/** Everything the chat screen renders: messages, motion mood, queue, thread list. */
data class ChatState(
    val conversationId: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val streaming: Boolean = false,
    /** Whether the conversation is loading. */
    val loading: Boolean = false,
    val conversations: List<ConversationSummary> = emptyList(),
    val motion: BotMotion = BotMotion.Idle,
    /** A tool awaiting human approval; null when nothing needs the user. */
    val hitl: HitlRequest? = null,
    /** Composer submissions waiting their turn. */
    val queued: List<QueuedMessage> = emptyList(),
)
