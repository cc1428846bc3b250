/*
 * Applies a caller's transform to the bot-preview map, which is stored as JSON under one
 * preferences key, using an edit's MutablePreferences.
 */
package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences
import io.github.garnonor.octopbot.net.Http

/** Read–modify–write of the whole previews snapshot inside a DataStore edit; written back only when changed. */
internal class UpdatePreviewsEdit(private val change: (Map<String, BotPreview>) -> Map<String, BotPreview>, private val store: AppStore) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        val current =
            preferences[AppStore.Keys.previews]?.let {
                // JSON that fails to decode counts as an empty map instead of failing the edit,
                // and it is replaced only if the change returns a non-empty map.
                runCatching { Http.json.decodeFromString(store.previewMap, it) }.getOrNull()
            } ?: emptyMap()
        val updated = change(current)
        // Map equality compares contents, so this relies on BotPreview equality.
        if (updated != current) {
            preferences[AppStore.Keys.previews] = Http.json.encodeToString(store.previewMap, updated)
        }
    }
}
