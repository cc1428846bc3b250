package io.github.garnonor.octopbot.model

/** Voice capabilities: speech-to-text and text-to-speech. */
data class VoiceSupport(
    val stt: Boolean,
    val tts: Boolean,
)
