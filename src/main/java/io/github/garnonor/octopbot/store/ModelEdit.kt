package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the chosen model key; null removes it so the default applies. */
internal fun modelEdit(value: String?): suspend (MutablePreferences) -> Unit = { prefs ->
    if (value == null) prefs.remove(AppStore.Keys.model) else prefs[AppStore.Keys.model] = value
}
