package io.github.garnonor.octopbot.store

/** Chat text size; [scale] multiplies the chat text's font size and line height. */
enum class TextSize(val scale: Float) {
    Small(0.9f),
    Standard(1f),
    Large(1.15f),
}
