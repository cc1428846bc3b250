package io.github.garnonor.octopbot.ui.group

/** Content type for plain `items`: always null. */
object DefaultContentType : (Any?) -> Any? {
  /**
   * The item is ignored, so every plain item shares one null content type.
   */
  override fun invoke(item: Any?): Any? = null
}
