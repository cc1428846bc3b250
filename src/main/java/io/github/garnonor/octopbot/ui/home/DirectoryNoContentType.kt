package io.github.garnonor.octopbot.ui.home

/**
 * Gives every item the same null content type, whatever the item is.
 */
private object DirectoryNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
