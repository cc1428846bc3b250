package io.github.garnonor.octopbot.ui.home

import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.GroupSummary
import io.github.garnonor.octopbot.store.BotPreview

/** The state needed by the directory screen. */
data class DirectoryState(
    val bots: List<BotProfile>,
    val groups: List<GroupSummary>,
    val previews: Map<String, BotPreview>,
    val replying: Set<String>,
    val showGroups: Boolean,
    val error: String? = null,
    val update: UpdateBanner? = null,
    val account: AccountChipState? = null,
)
