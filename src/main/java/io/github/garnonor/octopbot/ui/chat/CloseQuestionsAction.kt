package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.app.ChatSession

/**
 * Zero-argument callback that forwards to session.closeQuestions().
 */
internal class CloseQuestionsAction(private val session: ChatSession) : () -> Unit {
    override fun invoke() = session.closeQuestions()
}
