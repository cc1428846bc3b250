package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppearance(value: Appearance) {
    // Stored by enum name, so renaming a constant breaks reading saved values.
    this[AppStore.Keys.appearance] = value.name
}
