package io.github.garnonor.octopbot.store

/** Read-aloud speed; [rate] is the text-to-speech rate, 1.0 being normal speech. */
enum class SpeechRate(val rate: Float) {
    Slow(0.75f),
    Normal(1f),
    Fast(1.5f),
}
