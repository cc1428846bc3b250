package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

/** Stores whether offered updates include beta builds. */
internal fun receiveBetaEdit(value: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppStore.Keys.receiveBeta] = value
}
