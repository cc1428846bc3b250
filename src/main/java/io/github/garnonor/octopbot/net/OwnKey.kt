package io.github.garnonor.octopbot.net

/**
 * One of the bot's own keys, with a key hint instead of the key value.
 */
data class OwnKey(
    val id: String,
    val vendor: String,
    val name: String,
    val baseUrl: String,
    val keyHint: String,
    val models: List<KeyModel>,
)
