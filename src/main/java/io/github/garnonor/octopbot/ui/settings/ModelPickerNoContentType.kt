package io.github.garnonor.octopbot.ui.settings

// Default item content type: every row reports null.
internal object ModelPickerNoContentType : (Any?) -> Any? by { null }
