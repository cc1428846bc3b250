package io.github.garnonor.octopbot.ui.group

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.GroupMessage
import io.github.garnonor.octopbot.ui.chat.TimeSeparator

/**
 * Renders one group message: an optional time separator, then the user, error
 * or bot bubble, copyable on long press.
 */
class IndexedMessageItemContent(
  private val items: List<Any?>,
  private val separators: List<Boolean>,
  private val timeline: List<Any>,
  private val onCopy: (String) -> Unit,
  private val sendingIds: Set<String>,
  private val failed: Set<String>,
  private val onRetry: (String) -> Unit,
  private val members: List<BotProfile>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws ClassCastException if the item at this index is not a GroupMessage.
    val m = items[index] as GroupMessage
    Column {
      // The list is shown reversed, so separators are indexed from the end of the timeline.
      val ci2 = timeline.lastIndex - index
      // Bounds checks skip the separator when the lists disagree; e.g. lastIndex 9, index 3 reads
      // separators[6].
      if (ci2 >= 0 && ci2 < separators.size && separators[ci2]) TimeSeparator(m.createdAt)
      // The long press covers only the bubble, not the separator, and copies m.text.
      CopyOnLongPress(m.text, onCopy) {
        // Every role other than "user" and "error" renders as a bot bubble.
        when (m.role) {
          "user" ->
            UserMessage(
              text = m.text,
              sending = m.id in sendingIds,
              failed = m.id in failed,
              onRetry = remember(m, onRetry) { { m.requestId?.let(onRetry) } },
            )
          "error" -> Text(
            m.text,
            Modifier.padding(start = 40.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
          )
          else -> {
            // An agentId not found in members passes a null profile; a null agentId is sent as "".
            val a = members.find { it.id == m.agentId }
            BotMessage(a, m.agentId ?: "", m.text, dim = false)
          }
        }
      }
    }
  }
}
