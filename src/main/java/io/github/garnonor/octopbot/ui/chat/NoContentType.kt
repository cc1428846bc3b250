package io.github.garnonor.octopbot.ui.chat

/**
 * Gives null for every item, so all items share one content type.
 */
internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(model: Any?): Nothing? = null
}
