package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the text size by its enum name. */
internal fun textSizeEdit(value: TextSize): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppStore.Keys.textSize] = value.name
}
