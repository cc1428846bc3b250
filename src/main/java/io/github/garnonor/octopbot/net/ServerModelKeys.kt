/*
 * Manages model keys held by a server backend. Each operation is one call under a single base
 * path, and the JSON reply is turned into a key list, a catalog or one key by
 * ModelSourcesProtocol. Ids are percent-encoded before they go into a path.
 */
package io.github.garnonor.octopbot.net

import java.net.URLEncoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Model keys kept by the server, either the own-machine daemon or the cloud. */
class ServerModelKeys(
    private val server: ServerBackend,
    private val bundled: List<KeyVendor>,
) : ModelKeyStore {

    /**
     * Fixed once at construction, based on whether the backend is the cloud.
     */
    override val place: KeyPlace =
        if (server.isCloud) KeyPlace.Cloud else KeyPlace.Server

    override suspend fun vendors(): VendorCatalog {
        return ModelSourcesProtocol.serverCatalog(server.call("GET", "$BASE/vendors"), bundled)
    }

    override suspend fun list(): OwnKeyList {
        return ModelSourcesProtocol.ownKeys(server.call("GET", BASE))
    }

    override suspend fun add(key: NewOwnKey): OwnKey {
        val body = buildJsonObject {
            put("vendor", key.vendor)
            put("api_key", key.apiKey)
            // A null or blank name or base URL is left out of the body entirely, not sent empty.
            key.name?.takeIf { it.isNotBlank() }?.let { put("name", it) }
            key.baseUrl?.takeIf { it.isNotBlank() }?.let { put("base_url", it) }
        }
        val bodyJson = server.call("POST", BASE, body)

        // If the reply isn't a JSON object, or ownKey yields null, the call fails with
        // badResponse.
        return bodyJson.asObject()?.let(ModelSourcesProtocol::ownKey) ?: throw ApiException.badResponse()
    }

    override suspend fun remove(id: String) {
        // An id such as "a b/c" becomes "a%20b%2Fc", so it stays a single path segment.
        val escapedId = id.urlPathSegment()
        server.call("DELETE", "$BASE/$escapedId")
    }

    override suspend fun use(id: String, model: String): OwnKeyList {
        val escapedId = id.urlPathSegment()
        val body = buildJsonObject { put("model_id", model) }
        return ModelSourcesProtocol.ownKeys(server.call("PUT", "$BASE/$escapedId/model", body))
    }

    /**
     * Not an override, so callers need this concrete class rather than ModelKeyStore.
     */
    suspend fun leave(): OwnKeyList {
        return ModelSourcesProtocol.ownKeys(server.call("DELETE", "$BASE/in-use"))
    }

    // Java's `URLEncoder` is form encoding (`+`); we want `%20` for paths.
    private fun String.urlPathSegment(): String =
        URLEncoder.encode(this, "UTF-8").replace("+", "%20")

    private companion object {

        const val BASE = "/api/octop-bot/model-keys"
    }
}
