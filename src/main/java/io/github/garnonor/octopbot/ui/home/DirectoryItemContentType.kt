package io.github.garnonor.octopbot.ui.home

private class DirectoryItemContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null from contentType is returned unchanged. An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
