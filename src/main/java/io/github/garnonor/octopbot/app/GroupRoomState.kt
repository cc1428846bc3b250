package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.model.GroupDraft
import io.github.garnonor.octopbot.model.GroupGoal
import io.github.garnonor.octopbot.model.GroupMessage

/**
 * Everything the group-chat screen renders, bundled so one observable state
 * covers it: the board, the drafts, the posts still pending, the shared goal,
 * and the memory of the group.
 */
data class GroupRoomState(
    val messages: List<GroupMessage> = emptyList(),
    val drafts: List<GroupDraft> = emptyList(),
    val pending: List<GroupPost> = emptyList(),
    val goal: GroupGoal? = null,
    val memory: String = "",
)
