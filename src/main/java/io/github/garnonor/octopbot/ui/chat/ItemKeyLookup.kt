package io.github.garnonor.octopbot.ui.chat

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Reads items[index] before calling key, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
