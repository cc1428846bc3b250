package io.github.garnonor.octopbot.ui.home

private class DirectoryItemContentTypeAlt(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same lookup as DirectoryItemContentType: the item at index, passed to contentType, null
     * allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
