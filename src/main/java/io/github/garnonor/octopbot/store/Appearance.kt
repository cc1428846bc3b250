package io.github.garnonor.octopbot.store

import androidx.appcompat.app.AppCompatDelegate

/**
 * Switchable appearance, each mapped to the matching `AppCompatDelegate` night mode.
 */
enum class Appearance(val nightMode: Int) {
    /**
     * Also the fallback when the stored name matches no entry.
     */
    System(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
    Dark(AppCompatDelegate.MODE_NIGHT_YES),
    Light(AppCompatDelegate.MODE_NIGHT_NO),
}
