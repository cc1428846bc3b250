package io.github.garnonor.octopbot.ui.settings

// Default item content type: every row reports null.
internal object ModelPickerDefaultKey : (Any?) -> Any? by { null }
