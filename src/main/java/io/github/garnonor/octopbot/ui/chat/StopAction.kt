package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.app.ChatSession

/**
 * Zero-argument callback that forwards to session.stop().
 */
internal class StopAction(private val session: ChatSession) : () -> Unit {
    override fun invoke() = session.stop()
}
