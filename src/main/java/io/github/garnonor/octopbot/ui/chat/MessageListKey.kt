package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.model.ChatMessage

/**
 * Turns a per-message key into an index lookup; an out-of-range index throws.
 */
internal class MessageListKey(private val key: (Int, ChatMessage) -> Any, private val items: List<ChatMessage>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
