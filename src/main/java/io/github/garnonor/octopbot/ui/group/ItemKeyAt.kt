package io.github.garnonor.octopbot.ui.group

/** Maps a list index to the key of the item at that index. */
class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) :
  (Int) -> Any {
  /**
   * An index outside items throws; the key depends only on the item.
   */
  override fun invoke(i: Int) = key(items[i])
}
