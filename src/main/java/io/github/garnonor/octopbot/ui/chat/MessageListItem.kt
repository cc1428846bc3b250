package io.github.garnonor.octopbot.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.garnonor.octopbot.app.ChatState
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage

/** One message of the list, preceded by a time separator where one is due. */
@Composable
internal fun LazyItemScope.MessageListItem(
    items: List<ChatMessage>,
    index: Int,
    separators: List<Boolean>,
    bot: BotProfile,
    state: ChatState,
    actionsFor: (ChatMessage, Boolean) -> MessageActions,
) {
    // The index must be valid for items; otherwise this throws.
    val message = items[index]
    Column(messageMaxWidth) {
        // A missing entry, as when separators is shorter than items, means no separator.
        if (separators.getOrElse(index) { false }) {
            TimeSeparator(message.createdAt)
        }
        // Only the newest message, and only once streaming is over, gets the latest-message actions.
        MessageRow(message, bot, state.motion, actionsFor(message, index == 0 && !state.streaming))
    }
}
