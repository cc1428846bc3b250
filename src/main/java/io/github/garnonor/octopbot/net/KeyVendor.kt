package io.github.garnonor.octopbot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "一个厂商" 的结构. `baseUrl` 与 `apiKeyPrefix` 序列化时使用 snake_case 名称.
 *
 * `name` 与 `vendor` 缺省时取 `id`.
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
