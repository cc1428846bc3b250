package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.model.ChatMessage

/** Every message shares one content type; the item is still looked up so a bad index fails. */
internal class MessageListContentType(private val items: List<ChatMessage>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The result is unused; only the bounds check matters.
        items[index]
        return null
    }
}
