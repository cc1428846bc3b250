package io.github.garnonor.octopbot.ui.voice

/**
 * Where the voice loop is right now.
 */
enum class VoicePhase { Idle, Listening, Transcribing, Thinking, Speaking }
