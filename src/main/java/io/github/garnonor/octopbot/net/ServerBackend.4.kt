package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.store.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.net.URLEncoder

class ServerBackend : ChatBackend, CreditAccount {

    /** The open server session. */
    @Volatile
    internal lateinit var session: ServerSession

    /** Tool labels cached by [toolLabels]. */
    @Volatile
    private var labelCache: Map<String, String>? = null

    /** The bots, kept by the last workspace read. */
    private var directory: List<BotProfile>? = null

    /** Client with a read timeout long enough for file downloads. */
    private val slowClient: OkHttpClient = Http.client.newBuilder()
        .readTimeout(Http.TIMEOUT_SECONDS, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /** Fetches the bytes behind a download path in either access mode. */
    @Throws(ApiException::class)
    suspend fun fileBytes(uri: String): ByteArray =
        if (isCloud()) {
            // Direct-link mode: ask the backend for a download link and
            // fetch the bytes from it, not through the API.
            val link = downloadLink(uri)
            val request = Http.request(link).build()
            val call = Http.client.withReadTimeout(900L).newCall(request)
            call.await().use { response ->
                if (!response.isSuccessful) throw ApiException.from(response.code, null)
                // bytes() blocks while reading the body, so it runs on the IO dispatcher.
                withContext(Dispatchers.IO) { response.body!!.bytes() }
            }
        } else {
            val url = (session.baseUrl + uri).toHttpUrl()
            val parameters = buildMap<String, String> {
                // The download path may carry its own query. It is split back into pairs for
                // raw(); a repeated name keeps only its last value, and a name with no value
                // becomes "".
                for (index in 0 until url.querySize) put(url.queryParameterName(index), url.queryParameterValue(index).orEmpty())
            }
            raw("GET", url.encodedPath, parameters, client = slowClient)
        }

    /**
     * URLEncoder form-encodes a space as "+", which a path reads as a literal plus, so it is
     * swapped for "%20". A "/" is encoded too, so an id stays one path segment.
     */
    private fun segment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    internal fun agent(bot: BotProfile): String = "/api/agents/${segment(bot.id)}"
    private fun group(id: String): String = "/api/octop-bot/groups/${segment(id)}"

    override suspend fun bots(): List<BotProfile> =
        ServerProtocol.workspace(json("GET", "/api/octop-bot/workspace")).component1().also { directory = it }

    suspend fun startBot(bot: BotProfile) {
        raw("POST", "${agent(bot)}/start")
    }

    override suspend fun setLook(bot: BotProfile, look: Look) {
        json("PUT", "/api/octop-bot/bots/${segment(bot.id)}/appearance",
            body = Http.body(buildJsonObject { put("shape", look.shape); put("color", look.color) }))
    }

    @Throws(ApiException::class)
    suspend fun createBot(name: String, role: String, look: Look): String {
        val body = Http.body(buildJsonObject {
            // The role text is sent as both the description and the system prompt.
            put("name", name); put("description", role); put("system_prompt", role)
        })
        val created = json("POST", "/api/agents", body = body, client = slowClient)
        val obj = created.asObject() ?: throw ApiException.badResponse()
        val id = obj.str("agent_id") ?: throw ApiException.badResponse()
        // The appearance is best effort; the bot exists either way.
        runCatching { setLook(BotProfile(id = id, name = name, look = look), look) }
        return id
    }

    override suspend fun models(): List<ModelOption> = emptyList()

    /** The server's tool label catalog, fetched once and cached. Empty on failure. */
    internal suspend fun toolLabels(): Map<String, String> {
        labelCache?.let { return it }
        // A failed fetch is not cached, so the next call tries again.
        return runCatching { ServerProtocol.toolLabels(json("GET", "/api/i18n/tools")) }
            .onSuccess { labelCache = it }
            .getOrDefault(emptyMap())
    }

    /** Drops the cached catalog so the next [toolLabels] call fetches it again. */
    fun forgetToolLabels() {
        labelCache = null
    }

}
