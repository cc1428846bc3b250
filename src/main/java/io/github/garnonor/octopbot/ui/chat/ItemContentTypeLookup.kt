package io.github.garnonor.octopbot.ui.chat

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Reads items[index] before calling contentType, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
