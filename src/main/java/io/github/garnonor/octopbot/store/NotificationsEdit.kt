package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

/** Stores whether notifications are enabled. */
internal fun notificationsEdit(value: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppStore.Keys.notifications] = value
}
