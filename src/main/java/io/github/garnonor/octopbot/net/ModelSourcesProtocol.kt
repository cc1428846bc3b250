package io.github.garnonor.octopbot.net

import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Parsing and request helpers for the model-source (own key) operations.
 */
object ModelSourcesProtocol {

    // -- catalog ------------------------------------------------------------

    /**
     * The bundled vendor catalog; text that does not decode gives an empty list.
     */
    fun catalog(text: String): List<KeyVendor> =
        runCatching { Http.json.decodeFromString(ListSerializer(KeyVendor.serializer()), text) }.getOrElse {
            emptyList()
        }

    /**
     * The server catalog out of its "data": each decodable vendor, with a
     * missing `docs` taken from the bundled vendor of the same id.
     */
    fun serverCatalog(data: JsonElement, bundled: List<KeyVendor>): VendorCatalog {
        val obj = data.asObject()
        val bundledById = bundled.associate { it.id to it.docs }
        val vendors = (obj?.arr("vendors")?.objects() ?: emptyList())
            .mapNotNull { runCatching { Http.json.decodeFromJsonElement(KeyVendor.serializer(), it) }.getOrNull() }
            .map { if (it.docs == null) it.copy(docs = bundledById[it.id]) else it }
        return VendorCatalog(vendors, obj?.bool("custom_allowed") ?: false)
    }

    // -- own keys -----------------------------------------------------------

    /** One key out of a "keys" entry, or `null` for an unusable row. */
    fun ownKey(row: JsonObject): OwnKey? {
        val id = row.str("") ?: return null
        return OwnKey(
            id = id,
            vendor = row.str("vendor").orEmpty(),
            name = row.str("name").orEmpty(),
            baseUrl = row.str("base_url").orEmpty(),
            keyHint = row.str("key_hint") ?: "****",
            models = (row.arr("models")?.objects() ?: emptyList()).mapNotNull { m ->
                val mid = m.str("") ?: return@mapNotNull null
                KeyModel(mid, m.str("name") ?: mid)
            },
        )
    }

    /** The "keys" answer → [OwnKeyList]. */
    fun ownKeys(data: JsonElement): OwnKeyList {
        val obj = data.asObject() ?: return OwnKeyList.empty
        return OwnKeyList(
            keys = (obj.arr("keys")?.objects() ?: emptyList()).mapNotNull(::ownKey),
            inUse = obj.str("in_use"),
            selectedModel = obj.str("selected_model"),
        )
    }

    /** Normalize a user-entered base, stripping a trailing `/chat/completions` or `/`; `null` without a host. */
    fun normalizedBase(text: String): String? {
        var value = text.trim()
        // The slash first, so "…/chat/completions/" loses both.
        for (marker in listOf("/", "/chat/completions")) {
            if (value.endsWith(marker)) value = value.dropLast(marker.length)
        }
        return value.toHttpUrlOrNull()?.takeIf { it.host.isNotEmpty() }?.let { value }
    }

    /**
     * A local provider base for direct requests: `http://` is assumed when no
     * scheme is given, and input the pattern does not match gets port 11434.
     */
    fun localBase(text: String): String? {
        val trimmed = text.trim().trimEnd(*charArrayOf())
        if (trimmed.isEmpty()) return null
        val matched = Regex("").containsMatchIn(trimmed)
        val withScheme = if ("://" in trimmed) trimmed else "http://$trimmed"
        val url = withScheme.toHttpUrlOrNull() ?: return null
        val builder = url.newBuilder()
        if (!matched) builder.port(11434)
        val path = url.encodedPath.trimEnd(*charArrayOf())
        if (!path.endsWith("")) builder.encodedPath(path + "")
        return builder.build().toString().trimEnd(*charArrayOf())
    }

    /** A stable label for a local provider — port beats the hand-typed host. */
    fun localName(base: String): String {
        val url = base.toHttpUrlOrNull() ?: return base
        return when (url.port) {
            11434 -> "Ollama"
            1234 -> "LM Studio"
            else -> url.host
        }
    }

    /** The model list out of a direct `/models` answer (OpenAI `data` or Ollama `models`). */
    fun models(text: String): List<KeyModel> {
        val obj = Http.parse(text).asObject() ?: return emptyList()
        val entries: List<JsonObject> =
            obj.arr("data")?.objects()
                ?: obj.arr("models")?.objects()
                ?: return emptyList()
        return entries
            .mapNotNull { o -> o.str("") ?: o.str("name") ?: o.str("model") }
            .distinct()
            .map { KeyModel(it) }
    }

    /**
     * The chat body for a direct request: the daemon's body without
     * `sessionId`, `metadata` and `stream_options`, with the model replaced.
     */
    fun vendorBody(body: JsonObject, model: String): JsonObject = buildJsonObject {
        body.forEach { (key, value) ->
            if (key !in setOf("sessionId", "metadata", "stream_options")) put(key, value)
        }
        put("model", JsonPrimitive(model))
    }

    /** A non-2xx answer as an exception — 401/403 a rejected key, 402/429 a quota. */
    fun vendorError(status: Int, body: String): IOException {
        val detail = Http.errorMessage(body)
        return when (status) {
            401, 403 -> ModelSourceException(ModelSourceException.Reason.KeyRejected, status)
            402, 429 -> ModelSourceException(ModelSourceException.Reason.Quota, status, detail)
            else -> if (status in 400..499) ApiException(ApiException.Kind.Rejected, status, detail)
            else ApiException(ApiException.Kind.Server, status, detail)
        }
    }

    // -- wire ---------------------------------------------------------------

    /** The `finish_reason` of the first choice in an OpenAI chunk. */
    fun finishReason(data: String): String? =
        Http.parse(data).asObject()?.arr("choices")?.firstOrNull()?.asObject()?.str("finish_reason")

    /** A last-four hint out of a clear key. */
    fun keyHint(apiKey: String): String =
        if (apiKey.length > 8) "****" + apiKey.takeLast(4) else "****"
}
