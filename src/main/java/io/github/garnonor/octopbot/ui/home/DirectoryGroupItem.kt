package io.github.garnonor.octopbot.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.garnonor.octopbot.model.GroupSummary

private class DirectoryGroupItem(
    private val items: List<GroupSummary>,
    private val onOpenGroup: (String) -> Unit,
    private val state: DirectoryState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // 按 memberIds 顺序在 state.bots 中查找成员，找不到的跳过
        val members = group.memberIds.mapNotNull { id -> state.bots.firstOrNull { it.id == id } }
        GroupRow(
            group,
            members,
            { onOpenGroup(group.id) },
        )
    }
}
