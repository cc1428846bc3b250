package io.github.garnonor.octopbot.net

/**
 * A key to add: the vendor, the key itself, and an optional name and base URL.
 */
data class NewOwnKey(
    val vendor: String,
    val apiKey: String,
    val name: String? = null,
    val baseUrl: String? = null,
)
