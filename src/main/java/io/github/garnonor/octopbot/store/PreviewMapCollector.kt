package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.Preferences
import io.github.garnonor.octopbot.net.Http
import kotlinx.coroutines.flow.FlowCollector

/** Decodes the stored previews blob; a missing or unreadable blob yields an empty map. */
internal class PreviewMapCollector(
    private val collector: FlowCollector<Map<String, BotPreview>>,
    private val store: AppStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[AppStore.Keys.previews]
        // A blob that fails to decode is treated like a missing one, so a corrupt or outdated
        // value never ends the flow.
        val map = if (raw == null) null else runCatching {
            Http.json.decodeFromString(store.previewMap, raw)
        }.getOrNull()
        collector.emit(map ?: emptyMap())
    }
}
