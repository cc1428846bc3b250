package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.app.ChatSession

/**
 * Zero-argument callback that forwards to session.newChat().
 */
internal class NewChatAction(private val session: ChatSession) : () -> Unit {
    override fun invoke() = session.newChat()
}
