package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the speech rate by its enum name. */
internal fun speechRateEdit(value: SpeechRate): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppStore.Keys.speechRate] = value.name
}
