package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.store.ServerSession
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

class ServerBackend(
    private val client: OkHttpClient,
) : ChatBackend, CreditAccount {
    @Volatile
    lateinit var session: ServerSession

    suspend fun usage(granularity: String): ServerProtocol.UsageSummary {
        return ServerProtocol.usage(
            json(
                "GET",
                "/api/usage/summary",
                mapOf("window" to "last_30d", "granularity" to granularity),
            ),
        ) ?: throw ApiException.badResponse()
    }

    override suspend fun requestDeletion() {
        // Non-cloud servers fail here before any request is sent.
        if (!isCloud) throw ApiException.badResponse()
        json("POST", "/api/octop-bot/account/delete")
    }

    suspend fun computerStatus(botId: String): ServerProtocol.ComputerStatus {
        return ServerProtocol.computerStatus(json("GET", "/api/octop-bot/computers/${segment(botId)}"))
            ?: throw ApiException.badResponse()
    }

    suspend fun pauseComputer(botId: String): ServerProtocol.ComputerStatus {
        return ServerProtocol.computerStatus(json("POST", "/api/octop-bot/computers/${segment(botId)}/pause"))
            ?: throw ApiException.badResponse()
    }

    suspend fun setTakeover(botId: String, active: Boolean): ServerProtocol.ComputerStatus {
        return ServerProtocol.computerStatus(
            json(
                "POST",
                "/api/octop-bot/computers/${segment(botId)}/takeover",
                body = Http.body(buildJsonObject { put("active", active) }),
            ),
        ) ?: throw ApiException.badResponse()
    }

    suspend fun glance(botId: String): ServerProtocol.Glance? {
        return try {
            ServerProtocol.glance(json("GET", "/api/octop-bot/computers/${segment(botId)}/glance"))
        } catch (e: ApiException) {
            // A 404 means there is nothing to glance at and yields null; every other error
            // propagates.
            if (e.status == 404) null else throw e
        }
    }

    suspend fun screenUrl(botId: String, control: Boolean): String {
        val body = json(
            "POST",
            "/api/octop-bot/computers/${segment(botId)}/screen",
            client = client.withReadTimeout(360L),
        ).asObject()
        // ws_path is required, but session may be absent.
        val wsPath = body?.str("ws_path") ?: throw ApiException.badResponse()
        return ServerProtocol.screenPage(baseUrl, botId, wsPath, body.str("session"), control)
            ?: throw ApiException.badResponse()
    }

    suspend fun downloadLink(uri: String): String {
        // Asks the server for a direct link to the file; only https or the server's own scheme is accepted.
        val parsed = (session.baseUrl + uri).toHttpUrl()
        // Repeated parameter names keep only the last value, and a parameter without a value is
        // sent as "".
        val query = buildMap {
            for (i in 0 until parsed.querySize) {
                put(parsed.queryParameterName(i), parsed.queryParameterValue(i).orEmpty())
            }
        }
        // "/files/a.txt" becomes "/files/a.txt-link", with the original query forwarded.
        val body = json("POST", "${parsed.encodedPath}-link", query).asObject()
        return body?.str("url")?.takeIf { it.startsWith("https://") || it.startsWith("${parsed.scheme}://") }
            ?: throw ApiException.badResponse()
    }
}
