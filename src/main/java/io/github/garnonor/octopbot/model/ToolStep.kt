/*
 * Holds one tool step's id, name and whether it has finished.
 */
package io.github.garnonor.octopbot.model

data class ToolStep(
    val id: String,
    val name: String,
    val done: Boolean,
)
