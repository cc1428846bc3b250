package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

import io.github.garnonor.octopbot.net.Http

internal fun MutablePreferences.setDirectory(cache: DirectoryCache) {
    // Stored as JSON text, so readers must decode it with DirectoryCache.serializer().
    this[AppStore.Keys.directory] = Http.json.encodeToString(DirectoryCache.serializer(), cache)
}
