package io.github.garnonor.octopbot.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R

/**
 * Top-level values mean each slot lambda is created once and reused. Composables that receive it
 * then get an equal argument on every recomposition and can skip re-running.
 */
private val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Settings, stringResource(R.string.settings_title))
}
private val addIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Add, stringResource(R.string.bot_new)) }
private val newBotText: @Composable () -> Unit = { Text(stringResource(R.string.bot_new)) }
/**
 * A null description marks the icon as decorative, so accessibility services skip it. Use it only
 * where other content names the action.
 */
private val smartToyIcon: @Composable () -> Unit = { Icon(Icons.Rounded.SmartToy, null) }
private val newGroupsText: @Composable () -> Unit = { Text(stringResource(R.string.groups_new)) }
private val groupsIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Groups, null) }
/**
 * Drawn larger than Icon's 24 dp default. The description lets screen readers announce it even
 * when no text is shown with it.
 */
private val voiceIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.GraphicEq, stringResource(R.string.voice_title), Modifier.size(28.dp))
}
/**
 * The RowScope receiver matches the content slot type of Material 3 buttons, so these can be
 * passed directly as button content.
 */
private val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_delete), color = MaterialTheme.colorScheme.error)
}
private val cancelButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_cancel)) }
private val retryButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_retry)) }
private val cancelDialogButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_cancel)) }
private val retryDialogButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_retry)) }
private val updateButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_action)) }
private val retryTextButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.chat_retry)) }
private val editBotText: @Composable () -> Unit = { Text(stringResource(R.string.bot_edit)) }
private val paletteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Palette, null) }
private val voiceText: @Composable () -> Unit = { Text(stringResource(R.string.voice_title)) }
private val graphicEqIcon: @Composable () -> Unit = { Icon(Icons.Rounded.GraphicEq, null) }
/**
 * The error color flags a destructive action. deleteIcon uses the same color so the icon and label
 * match.
 */
private val deleteBotText: @Composable () -> Unit = {
    Text(stringResource(R.string.bot_delete), color = MaterialTheme.colorScheme.error)
}
private val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Delete, null, tint = MaterialTheme.colorScheme.error)
}
