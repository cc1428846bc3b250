package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.app.QueuedMessage

/**
 * Binds one queued message, so the cancel needs no argument and sends only its id.
 */
internal class CancelQueuedMessageAction(
    private val onCancelQueued: (String) -> Unit,
    private val queued: QueuedMessage
) : () -> Unit {
    override fun invoke() = onCancelQueued(queued.id)
}
