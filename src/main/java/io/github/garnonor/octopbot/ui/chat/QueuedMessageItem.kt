/*
 * Renders the queued message at one index of a lazy list as a bubble whose cancel action passes
 * that message's id back to onCancelQueued.
 */
package io.github.garnonor.octopbot.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.github.garnonor.octopbot.app.QueuedMessage

internal class QueuedMessageItem(
    private val items: List<QueuedMessage>,
    private val onCancelQueued: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size, or this throws.
        val queued = items[index]
        // Rebuilt only when the callback or the item changes, so the bubble gets the same lambda
        // across recompositions.
        val onCancel = remember(onCancelQueued, queued) { { onCancelQueued(queued.id) } }
        QueuedBubble(queued, onCancel, messageMaxWidth)
    }
}
