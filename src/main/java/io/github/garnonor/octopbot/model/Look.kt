package io.github.garnonor.octopbot.model

import kotlinx.serialization.Serializable

/**
 * A bot's avatar appearance: a shape id and a color id.
 */
@Serializable
data class Look(val shape: String, val color: String) {
    /**
     * True only for the exact OCTOPUS shape id; color plays no part, so chief qualifies.
     */
    val isOctopus: Boolean get() = shape == OCTOPUS

    companion object {
        const val OCTOPUS = "octop"

        /** Chief's look. */
        val chief = Look(shape = OCTOPUS, color = "rose")

        /** The default look used in place of a missing one. */
        val fallback = Look(shape = "gumdrop", color = "blue")
    }
}
