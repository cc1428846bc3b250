package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

/** Stamps the time of the last update check. */
internal fun lastUpdateCheckEdit(at: Long): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppStore.Keys.lastUpdateCheck] = at
}
