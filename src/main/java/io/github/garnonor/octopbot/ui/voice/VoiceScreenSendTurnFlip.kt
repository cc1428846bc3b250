package io.github.garnonor.octopbot.ui.voice

/**
 * Negates its argument, so true gives false and false gives true.
 */
internal val voiceScreenSendTurnFlip: suspend (Boolean) -> Boolean = { !it }
