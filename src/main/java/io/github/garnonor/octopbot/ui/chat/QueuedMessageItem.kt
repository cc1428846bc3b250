package io.github.garnonor.octopbot.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.github.garnonor.octopbot.app.QueuedMessage

internal class QueuedMessageItem(
    private val items: List<Any?>,
    private val onCancelQueued: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Assumes the item at index is a QueuedMessage; any other type throws ClassCastException.
        val queued = items[index] as QueuedMessage
        // Rebuilt only when the callback or the message changes.
        val onCancel = remember(onCancelQueued, queued) { CancelQueuedMessageAction(onCancelQueued, queued) }
        QueuedBubble(queued, onCancel, messageMaxWidth)
    }
}
