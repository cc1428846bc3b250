package io.github.garnonor.octopbot.ui.editor

/** Default item key for the inlined `items` call: no key for any item. */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Null for every item, so items are keyed by their position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
