package io.github.garnonor.octopbot.ui.settings

import io.github.garnonor.octopbot.store.Appearance
import io.github.garnonor.octopbot.store.SpeechRate
import io.github.garnonor.octopbot.store.TextSize

/**
 * Side-effect callbacks the Settings screen invokes - navigation and the platform/ViewModel intents.
 * The later callbacks default to doing nothing.
 */
internal class SettingsActions(
    val onBack: () -> Unit,
    val onModels: () -> Unit,
    val onLanguage: (String) -> Unit,
    val onAppearance: (Appearance) -> Unit,
    val onTextSize: (TextSize) -> Unit,
    val onHaptics: (Boolean) -> Unit,
    val onExpandReasoning: (Boolean) -> Unit,
    val onReadAloud: (Boolean) -> Unit,
    val onSpeechRate: (SpeechRate) -> Unit,
    val onNotifications: (Boolean) -> Unit,
    val onOpenNotificationSettings: () -> Unit,
    val onClearCache: () -> Unit,
    val onCopyAddress: (String) -> Unit,
    val onSwitchAccount: () -> Unit,
    val onSignOut: () -> Unit,
    val onOpenUrl: (String) -> Unit,
    val onCredits: () -> Unit = {},
    val onRetryBalance: () -> Unit = {},
    val onDeleteAccount: () -> Unit = {},
    val onCheckUpdates: () -> Unit = {},
    val onUpdate: () -> Unit = {},
    val onCancelUpdate: () -> Unit = {},
    val onReceiveBeta: (Boolean) -> Unit = {},
    val onDeviceHealth: (Boolean) -> Unit = {},
    val onDeviceCalendar: (Boolean) -> Unit = {},
    val onFixDevice: () -> Unit = {},
)
