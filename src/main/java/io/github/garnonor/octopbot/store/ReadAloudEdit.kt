package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

/** Stores whether replies are read aloud. */
internal fun readAloudEdit(value: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppStore.Keys.readAloud] = value
}
