package io.github.garnonor.octopbot.ui.chat

/**
 * Returns null for every item, so the lazy list keeps its default position-based keys.
 */
private object AttachmentStripDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
