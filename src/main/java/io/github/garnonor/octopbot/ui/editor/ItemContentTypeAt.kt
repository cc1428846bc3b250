package io.github.garnonor.octopbot.ui.editor

// Maps an item index to the content type of the item at that index.
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Unlike ItemKeyAt, this may return null; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
