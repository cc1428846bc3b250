package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

/** Just the cached previews. */
internal fun MutablePreferences.clearPreviews() {
    // The other cached entries stay; clearCaches removes previews with the rest.
    remove(AppStore.Keys.previews)
}
