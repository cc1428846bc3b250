package io.github.garnonor.octopbot.ui.group

/** Maps a list index to the key computed from the index and its item. */
class IndexedItemKey(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * The index is passed too, so equal items at different positions can get distinct keys.
   */
  override fun invoke(i: Int) = key(i, items[i])
}
