/*
 * Supplies the model-sources screens with ready-made slot content: top-bar titles, dialog prompts,
 * button labels and icons. Each val is initialized once with the object, so callers pass the same
 * lambda instance on every recomposition instead of allocating a new one. Strings are resolved
 * through stringResource at composition time, so they follow configuration changes such as locale.
 */
package io.github.garnonor.octopbot.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.ui.common.TopBarTitle

internal object ModelSourcesSlots {
    // Placeholder slot content that renders nothing.
    val emptyContent: @Composable () -> Unit = {
    }
    /**
     * contentDescription is null, so accessibility services treat the check mark as decorative.
     */
    val checkIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Check,
            contentDescription = null,
        )
    }
    val settingsModelTitle: @Composable () -> Unit = {
        TopBarTitle(stringResource(R.string.settings_model))
    }
    val keysRemoveConfirmText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.models_keys_remove_confirm),
            style = MaterialTheme.typography.titleMedium,
        )
    }
    /**
     * Drawn in the theme's error color to mark the removal as destructive.
     */
    val keysRemoveButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.models_keys_remove),
            color = MaterialTheme.colorScheme.error,
        )
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }
    val localRemoveConfirmText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.models_local_remove_confirm),
            style = MaterialTheme.typography.titleMedium,
        )
    }
    /**
     * The cancel string serves as the icon's spoken label for screen readers.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = stringResource(R.string.common_cancel),
        )
    }
    val addLocalModelTitle: @Composable () -> Unit = {
        TopBarTitle(stringResource(R.string.models_local_add_title))
    }
}
