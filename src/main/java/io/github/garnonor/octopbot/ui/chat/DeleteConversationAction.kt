package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.app.ChatSession
import io.github.garnonor.octopbot.model.ConversationSummary

/**
 * Passes the chosen conversation unchanged to session.delete.
 */
internal class DeleteConversationAction(private val session: ChatSession) : (ConversationSummary) -> Unit {
    override fun invoke(conversation: ConversationSummary) = session.delete(conversation)
}
