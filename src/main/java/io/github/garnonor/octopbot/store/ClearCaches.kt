/*
 * Removes the lastBot, model, previews and directory entries from a preferences edit, leaving
 * lynxce and server in place.
 */
package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearCaches() {
    remove(AppStore.Keys.lastBot)
    remove(AppStore.Keys.model)
    remove(AppStore.Keys.previews)
    remove(AppStore.Keys.directory)
}
