package io.github.garnonor.octopbot.ui.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.GroupDraft

/** Renders an in-progress bot draft, dimmed, in the group room list. */
class DraftItemContent(
  private val items: List<Any?>,
  private val members: List<BotProfile>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // Throws ClassCastException if the item at this index is not a GroupDraft.
    val draft = items[index] as GroupDraft
    // An agent missing from members yields null; the draft's agentId is still passed.
    val agent = members.find { it.id == draft.agentId }
    BotMessage(agent, draft.agentId, draft.text, dim = true)
  }
}
