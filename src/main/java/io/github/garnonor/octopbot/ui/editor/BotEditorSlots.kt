/*
 * Defines row-scoped label lambdas for save, delete and cancel buttons, plus a preview that
 * renders BotEditor with a sample profile and a false flag. Delete text takes the theme's error
 * color, save uses titleSmall, and cancel keeps default styling.
 */
package io.github.garnonor.octopbot.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.Look

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so each lambda can be
 * passed there unchanged.
 */
internal val saveButton: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.common_save), style = MaterialTheme.typography.titleSmall)
}

internal val deleteButton: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.common_delete), color = MaterialTheme.colorScheme.error)
}

internal val cancelButton: @Composable (RowScope.() -> Unit) = {
    Text(stringResource(R.string.common_cancel))
}

// Preview content: an editor for a sample profile with no-op callbacks.
internal val botEditorPreview: @Composable () -> Unit = {
    BotEditor(
        BotProfile("bot-1", "Poet", "Your own Bot", Look("star", "aurora"),
            systemPrompt = "You write short poems."),
        false,
        {},
        { _, _, _ -> },
        {},
    )
}
