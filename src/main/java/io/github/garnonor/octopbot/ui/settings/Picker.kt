package io.github.garnonor.octopbot.ui.settings

/** Which option list the Settings picker is showing, if any. */
internal enum class Picker { Language, Appearance, TextSize, SpeechRate }
