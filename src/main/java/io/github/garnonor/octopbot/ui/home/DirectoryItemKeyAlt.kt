package io.github.garnonor.octopbot.ui.home

private class DirectoryItemKeyAlt(
    private val key: ((Any?) -> Any),
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The result is non-null because key never returns null. An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
