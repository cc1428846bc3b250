package io.github.garnonor.octopbot.ui.settings

import androidx.compose.runtime.Composable

/**
 * Collects the rows of one grouped settings card.
 */
internal class GroupRows {
    /**
     * Kept in the order row is called.
     */
    val rows = mutableListOf<(@Composable () -> Unit)>()
    fun row(content: @Composable () -> Unit) {
        rows += content
    }
}
