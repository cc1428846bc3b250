/*
 * Holds one user's preferences as an immutable value, where every field has a default, so
 * UserSettings() gives the starting settings.
 */
package io.github.garnonor.octopbot.store

/**
 * Only model defaults to null; changes come through the data class copy().
 */
data class UserSettings(
    val readAloud: Boolean = false,
    val notifications: Boolean = true,
    val model: String? = null,
    val appearance: Appearance = Appearance.System,
    val textSize: TextSize = TextSize.Standard,
    val haptics: Boolean = true,
    val expandReasoning: Boolean = false,
    val speechRate: SpeechRate = SpeechRate.Normal,
    val receiveBeta: Boolean = false,
    val deviceHealth: Boolean = false,
    val deviceCalendar: Boolean = false,
)
