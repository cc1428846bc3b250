package io.github.garnonor.octopbot.net

/** Everything a call to one model needs. */
data class ModelEndpoint(
    val baseUrl: String,
    val apiKey: String?,
    val model: String,
) {
    /** The OpenAI-compatible completions route under [baseUrl]. */
    val completionsUrl: String get() = baseUrl.trimEnd('/') + "/chat/completions"

    /** Bearer from [apiKey]; without a key there is no `Authorization` at all. */
    val headers: Map<String, String> get() = apiKey?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()
}
