package io.github.garnonor.octopbot.net

import kotlinx.serialization.Serializable

/** A model identified by [id]; [name] defaults to the id, and [label] falls back to the id when
 *  the name is blank. */
@Serializable
data class KeyModel(
    val id: String,
    val name: String = id,
) {
    /**
     * An explicitly blank name from the api still shows the id.
     */
    val label: String get() = name.ifBlank { id }
}
