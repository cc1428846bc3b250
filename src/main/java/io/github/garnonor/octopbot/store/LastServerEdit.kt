package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

/** Sets the address of the server last connected to. */
internal fun lastServerEdit(address: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppStore.Keys.lastServer] = address
}
