package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDismissedUpdate(versionCode: Int) {
    // Only one version code is kept; each call overwrites the last.
    this[AppStore.Keys.dismissedUpdate] = versionCode
}
