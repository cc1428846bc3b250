package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a preferences flow to the `Map<id, BotPreview>` stored in it. */
internal class PreviewMapFlow(
    private val source: Flow<Preferences>,
    private val store: AppStore,
    ) : Flow<Map<String, BotPreview>> {
    override suspend fun collect(collector: FlowCollector<Map<String, BotPreview>>) {
        // Every preferences snapshot emits one map, even when only an unrelated key changed and
        // the previews did not.
        source.collect(PreviewMapCollector(collector, store))
    }
}
