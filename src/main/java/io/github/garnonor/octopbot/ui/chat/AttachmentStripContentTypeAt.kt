package io.github.garnonor.octopbot.ui.chat

/**
 * Same index lookup as the key mapper, but for content type, which may be null.
 */
private class AttachmentStripContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
