package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/** Write-or-remove: null deletes the entry, anything else is stored sealed. */
internal fun MutablePreferences.seal(store: AppStore, plain: String?, key: Preferences.Key<String>) {
    // The store only ever gets the sealed form, never plain.
    if (plain == null) remove(key) else this[key] = store.box.seal(plain)
}
