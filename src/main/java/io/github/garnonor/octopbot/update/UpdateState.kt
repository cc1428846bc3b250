package io.github.garnonor.octopbot.update

/** The in-app update state. */
data class UpdateState(
    /** The available update; null when there is none. */
    val offer: UpdateOffer? = null,
    val phase: UpdatePhase = UpdatePhase.Idle,
)
