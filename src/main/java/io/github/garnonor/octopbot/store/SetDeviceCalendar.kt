package io.github.garnonor.octopbot.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDeviceCalendar(value: Boolean) {
    // false is written as a value, not removed.
    this[AppStore.Keys.deviceCalendar] = value
}
