package io.github.garnonor.octopbot.ui.group

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The list is read at call time, so the index must lie within items.
   */
  override fun invoke(i: Int) = contentType(items[i])
}
