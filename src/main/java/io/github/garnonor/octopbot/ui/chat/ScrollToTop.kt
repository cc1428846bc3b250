/*
 * Animates the list back to its first item, suspending until scrolling ends.
 */
package io.github.garnonor.octopbot.ui.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(list: LazyListState) = list.animateScrollToItem(0)
