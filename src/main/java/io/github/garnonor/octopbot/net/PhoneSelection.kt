package io.github.garnonor.octopbot.net

import kotlinx.serialization.Serializable

/**
 * A model selection.
 *
 * [source] records which list the user picked [id] from.
 */
@Serializable
data class PhoneSelection(
    val source: Source,
    val id: String,
    val model: String,
) {
    /**
     * Encoded by constant name, so renaming a constant changes the serialized form.
     */
    enum class Source { Key, Local }
}
