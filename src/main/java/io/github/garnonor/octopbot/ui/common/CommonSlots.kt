/*
 * Holds shared composable slot lambdas, a localized back-arrow icon and two no-op contents, as
 * single instances that screens can pass to slots.
 */
package io.github.garnonor.octopbot.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.garnonor.octopbot.R

object CommonSlots {
    /**
     * The arrow flips in right-to-left layouts, and its description is read from resources when it
     * composes.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
        )
    }

    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * The RowScope receiver lets this fit row-typed slots, where the plain empty lambda's type
     * would not match.
     */
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
}
