package io.github.garnonor.octopbot.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.garnonor.octopbot.model.FileAttachment

private class AttachmentStripItem(
    private val items: List<Any?>,
    private val actions: AttachmentActions,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every element must be a FileAttachment; any other value, including null, makes this cast
        // throw.
        AttachmentCard(items[index] as FileAttachment, actions, false)
    }
}
