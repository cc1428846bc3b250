package io.github.garnonor.octopbot.ui.group

/** Content type for `itemsIndexed`: always null; the item is still read by index. */
class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    // An out-of-range index throws here, as in the other index mappers.
    items[i]
    return null
  }
}
