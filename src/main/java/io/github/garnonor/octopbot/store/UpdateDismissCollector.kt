package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateDismissCollector(private val collector: FlowCollector<Int?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key is emitted as null, not a default.
        collector.emit(value[AppStore.Keys.dismissedUpdate])
    }
}
