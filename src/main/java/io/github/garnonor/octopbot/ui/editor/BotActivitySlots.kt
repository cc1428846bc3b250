/*
 * Stores composable item lambdas for a lazy list: a heading plus loading and empty-state rows,
 * with text looked up from string resources each time an item composes.
 */
package io.github.garnonor.octopbot.ui.editor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.garnonor.octopbot.R

internal val upcomingHeading: @Composable (LazyItemScope.() -> Unit) = {
    Heading(stringResource(R.string.profile_upcoming))
}

/**
 * Shows only Loading(); loadingFilesItem below draws the identical row.
 */
internal val loadingItem: @Composable (LazyItemScope.() -> Unit) = { Loading() }

internal val noUpcomingEmpty: @Composable (LazyItemScope.() -> Unit) = {
    Empty(stringResource(R.string.profile_no_upcoming))
}

internal val loadingFilesItem: @Composable (LazyItemScope.() -> Unit) = { Loading() }

internal val noFilesEmpty: @Composable (LazyItemScope.() -> Unit) = {
    Empty(stringResource(R.string.profile_no_files))
}
