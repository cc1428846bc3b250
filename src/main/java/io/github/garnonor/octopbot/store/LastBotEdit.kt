package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

/** Sets the id of the bot the user most recently left off on. */
internal fun lastBotEdit(id: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppStore.Keys.lastBot] = id
}
