/*
 * Bundles account, balance, model, user-setting, update and device values into one immutable data
 * snapshot, so variants with changed fields come from the generated copy method.
 */
package io.github.garnonor.octopbot.ui.settings

import io.github.garnonor.octopbot.app.BalanceState
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.store.UserSettings
import io.github.garnonor.octopbot.update.UpdateState

/**
 * wallet and showModels default to whatever lynxce is given, so both follow it unless a caller
 * passes them explicitly.
 */
data class SettingsState(
    val accountName: String,
    val balance: BalanceState?,
    val lynxce: Boolean,
    val wallet: Boolean = lynxce,
    val host: String,
    val serverAddress: String?,
    val models: List<ModelOption>,
    val settings: UserSettings,
    val language: String,
    val notificationsBlocked: Boolean,
    val update: UpdateState = UpdateState(),
    val deviceHealth: Boolean = false,
    val deviceCalendar: Boolean = false,
    val deviceNotice: DeviceNotice? = null,
    val showModels: Boolean = lynxce,
    val modelSummary: String? = null,
    val account: AccountSummary? = null,
    val phoneOnly: Boolean = false,
)
