package io.github.garnonor.octopbot.ui.settings

// Default item content type: every row reports null.
private object ModelPickerDefaultKey : (Any?) -> Any? by { null }
