/*
 * Wraps a Preferences flow as a UserSettings flow: each collect runs upstream and maps every
 * snapshot through SettingsMappingCollector.
 */
package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsMappingFlow(
    private val upstream: Flow<Preferences>,
) : Flow<UserSettings> {
    override suspend fun collect(collector: FlowCollector<UserSettings>) {
        upstream.collect(SettingsMappingCollector(collector))
    }
}
