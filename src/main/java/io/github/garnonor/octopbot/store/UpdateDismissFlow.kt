package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the stored dismissed-update value, or null. */
internal class UpdateDismissFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int?> {
    /**
     * A new upstream collection per collector; repeated equal values are passed through.
     */
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(UpdateDismissCollector(collector))
    }
}
