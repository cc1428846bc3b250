package io.github.garnonor.octopbot.ui.home

private class DirectoryItemKey(
    private val key: ((Any?) -> Any),
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up an item's key by position. An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
