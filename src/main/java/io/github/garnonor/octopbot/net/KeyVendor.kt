package io.github.garnonor.octopbot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One vendor's entry. `baseUrl` and `apiKeyPrefix` are serialized under snake_case names.
 *
 * `name` and `vendor` default to `id`.
 */
@Serializable
data class KeyVendor(
    val id: String,
    val name: String = id,
    val vendor: String = id,
    @SerialName("base_url")
    val baseUrl: String = "",
    @SerialName("api_key_prefix")
    val apiKeyPrefix: String = "",
    val docs: String? = null,
    val models: List<KeyModel> = emptyList(),
)
