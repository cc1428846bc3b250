/*
 * Updates the session-to-bot map, stored as JSON, by letting the callback mutate a decoded mutable
 * copy in place.
 */
package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences
import io.github.garnonor.octopbot.net.Http

/** Read–modify–write of the whole session→bot map inside a DataStore edit. */
internal class UpdateSessionBotsEdit(private val change: (MutableMap<String, String>) -> Unit, private val store: AppStore) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        val current =
            (preferences[AppStore.Keys.sessionBots]?.let {
                // A decode failure is not caught here, so it propagates out of the edit.
                Http.json.decodeFromString(store.stringMap, it)
            } ?: emptyMap()).toMutableMap()
        change(current)
        // The map is written back even when the callback changed nothing.
        preferences[AppStore.Keys.sessionBots] = Http.json.encodeToString(store.stringMap, current)
    }
}
