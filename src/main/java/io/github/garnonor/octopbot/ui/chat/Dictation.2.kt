package io.github.garnonor.octopbot.ui.chat

/**
 * Whether dictation is on, plus the callback that flips it.
 */
class Dictation(
    val active: Boolean,
    val toggle: () -> Unit,
)
