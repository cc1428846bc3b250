/*
 * Turns each DataStore Preferences snapshot into one UserSettings value and emits it downstream.
 * Missing keys fall back to fixed defaults. Enum settings are stored by constant name, and an
 * absent or unknown name falls back to System, Standard or Normal.
 */
package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsMappingCollector(private val collector: FlowCollector<UserSettings>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Names are matched exactly, so a stored "Dark" gives Appearance.Dark, while "dark"
        // matches nothing and gives System.
        val settings =
            UserSettings(
                readAloud = value[AppStore.Keys.readAloud] ?: false,
                notifications = value[AppStore.Keys.notifications] ?: true,
                model = value[AppStore.Keys.model],
                appearance =
                    Appearance.entries.firstOrNull { it.name == value[AppStore.Keys.appearance] }
                        ?: Appearance.System,
                textSize = TextSize.entries.firstOrNull { it.name == value[AppStore.Keys.textSize] } ?: TextSize.Standard,
                haptics = value[AppStore.Keys.haptics] ?: true,
                expandReasoning = value[AppStore.Keys.expandReasoning] ?: false,
                speechRate = SpeechRate.entries.firstOrNull { it.name == value[AppStore.Keys.speechRate] } ?: SpeechRate.Normal,
                receiveBeta = value[AppStore.Keys.receiveBeta] ?: false,
                deviceHealth = value[AppStore.Keys.deviceHealth] ?: false,
                deviceCalendar = value[AppStore.Keys.deviceCalendar] ?: false,
            )
        // This suspends until downstream handles the value, so upstream reading waits on it.
        collector.emit(settings)
    }
}
