package io.github.garnonor.octopbot.ui.chat

/**
 * Maps a list index to the caller's key for that item; the index must be within items.
 */
private class AttachmentStripKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
