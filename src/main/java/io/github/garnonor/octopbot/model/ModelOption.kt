package io.github.garnonor.octopbot.model

/** A model the caller can pick. */
data class ModelOption(
    val id: String,
    val name: String,
    /** Whether this model accepts images. */
    val supportsImage: Boolean,
)
