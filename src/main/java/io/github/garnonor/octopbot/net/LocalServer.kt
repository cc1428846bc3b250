package io.github.garnonor.octopbot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * One local inference server: its [id], display [name], the [baseUrl] calls go to, and the
 * [models] it serves.
 */
@Serializable
data class LocalServer(
    val id: String,
    val name: String,
    /** Where a call goes. */
    @SerialName("base_url") val baseUrl: String,
    val models: List<KeyModel>,
) {
    /** `host:port` of [baseUrl], or [baseUrl] itself when it does not parse as a URL. */
    val host: String
        get() = baseUrl.toHttpUrlOrNull()?.let { "${it.host}:${it.port}" } ?: baseUrl
}
