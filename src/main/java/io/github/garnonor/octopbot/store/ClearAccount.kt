/*
 * Removes only the lynxce and server entries from a preferences edit.
 */
package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearAccount() {
    remove(AppStore.Keys.lynxce)
    remove(AppStore.Keys.server)
}
