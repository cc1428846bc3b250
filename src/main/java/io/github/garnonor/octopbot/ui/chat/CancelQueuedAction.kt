package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.app.ChatSession

/**
 * Passes the queued message id unchanged to session.cancelQueued.
 */
internal class CancelQueuedAction(private val session: ChatSession) : (String) -> Unit {
    override fun invoke(id: String) = session.cancelQueued(id)
}
