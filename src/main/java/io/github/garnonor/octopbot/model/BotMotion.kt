package io.github.garnonor.octopbot.model

/** What a bot's character is doing, which picks its animation. */
enum class BotMotion { Idle, Working, Thinking, Searching, Waiting }
