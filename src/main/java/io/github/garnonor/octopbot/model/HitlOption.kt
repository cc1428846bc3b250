package io.github.garnonor.octopbot.model

/** One selectable choice within a [HitlQuestion]. */
data class HitlOption(
    val label: String,
    val description: String?,
)
