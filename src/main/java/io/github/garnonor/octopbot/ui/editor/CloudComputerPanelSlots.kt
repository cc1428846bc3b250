/*
 * Supplies RowScope label lambdas for a view button and a pause button, each reading its text from
 * string resources at composition.
 */
package io.github.garnonor.octopbot.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.garnonor.octopbot.R

/**
 * No style or color override, so the text takes the surrounding defaults.
 */
internal val computerViewButton: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.computer_view))
}

internal val pauseButton: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.computer_pause))
}
