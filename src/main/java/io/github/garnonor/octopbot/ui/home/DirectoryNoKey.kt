package io.github.garnonor.octopbot.ui.home

/**
 * Returns null for every item, so no item gets its own key.
 */
private object DirectoryNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
