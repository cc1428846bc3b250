/*
 * Collects the settings screen's fixed slot content, such as titles, footers, button labels and
 * list spacers, as composable lambdas created once with the object. It also holds two previews
 * that render Settings and ModelPicker with sample data. The receiver type of each lambda marks
 * where it can be placed: plain slots, RowScope for button content, and LazyItemScope for items of
 * a lazy list.
 */
package io.github.garnonor.octopbot.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppLocale
import io.github.garnonor.octopbot.app.BalanceState
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.store.UserSettings
import io.github.garnonor.octopbot.ui.common.TopBarTitle

internal object SettingsSlots {
    val settingsTitle: @Composable () -> Unit = {
        TopBarTitle(stringResource(R.string.settings_title))
    }
    /**
     * The label takes SettingsLink as its color rather than the theme default.
     */
    val openSystemSettingsButton: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_open_system_settings),
            color = SettingsLink,
        )
    }
    val clearCacheFooter: @Composable () -> Unit = {
        FooterText(stringResource(R.string.settings_clear_cache_footer))
    }
    val deleteAccountFooter: @Composable () -> Unit = {
        FooterText(stringResource(R.string.settings_delete_account_footer))
    }
    /**
     * Same content as ModelSourcesSlots.cancelButton, read from the shared cancel string.
     */
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_cancel))
    }
    /**
     * Shows the same string resource as ModelSourcesSlots.settingsModelTitle.
     */
    val modelTitle: @Composable () -> Unit = {
        TopBarTitle(stringResource(R.string.settings_model))
    }
    /**
     * Fixed-height gaps, 8 dp here and 24 dp below, space out entries of a lazy list; the
     * LazyItemScope receiver lets them be passed directly as item content.
     */
    val spacer8: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }
    val modelFooter: @Composable LazyItemScope.() -> Unit = {
        FooterText(stringResource(R.string.settings_model_footer))
    }
    val spacer24: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
    /**
     * Sample state for the preview, with no server address and no models. SettingsActions
     * takes sixteen positional callbacks, so adding or removing a constructor parameter means
     * changing this list.
     */
    val settingsPreview: @Composable () -> Unit = {
        Settings(
            state = SettingsState(
                accountName = "Alex",
                balance = BalanceState.Value(128.50),
                lynxce = true,
                host = "api.gateway.example",
                serverAddress = null,
                models = emptyList(),
                settings = UserSettings(),
                language = AppLocale.SYSTEM,
                notificationsBlocked = false,
                modelSummary = "",
                showModels = true,
            ),
            // Preview only: every callback is a no-op.
            actions = SettingsActions(
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
            ),
        )
    }
    /**
     * Two sample options that differ in their third argument; the second ModelPicker argument
     * equals the first option's first argument, and both trailing callbacks do nothing.
     */
    val modelPickerPreview: @Composable () -> Unit = {
        val models = listOf(
            ModelOption("deepseek-v3", "DeepSeek V3", false),
            ModelOption("qwen-vl", "Qwen VL", true),
        )
        ModelPicker(models, "deepseek-v3", {}, {})
    }
}
