/*
 * Implements the chat and credit interfaces against a remote server for one signed-in session.
 * Most requests go through an OkHttp client whose interceptor adds the session's bearer token and
 * adopts any renewed token the server returns, saving it in the background. raw performs a request
 * and json parses its body; most endpoint methods build a path, call one of them and pass the
 * result to ServerProtocol for decoding. Resumed human-in-the-loop runs are read as server-sent
 * events by pumpFrames, and open chat sockets sit in sockets so stop and signOut can reach them.
 * The companion object holds the unauthenticated steps that come first: probing a typed address
 * for its sign-in mode, signing in, and turning the response into a stored session and a backend.
 */
package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.device.DeviceToolbox
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.GroupDraft
import io.github.garnonor.octopbot.model.GroupGoal
import io.github.garnonor.octopbot.model.GroupMessage
import io.github.garnonor.octopbot.model.GroupSummary
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.ImageAttachment
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.model.StreamEvent
import io.github.garnonor.octopbot.model.VoiceSupport
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.ServerSession
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.WebSocket
import java.util.concurrent.ConcurrentHashMap

/**
 * The session parameter only seeds the volatile session property below; every getter in the class
 * reads that property, so a renewed token reaches them without rebuilding the backend.
 */
class ServerBackend(
    session: ServerSession,
    /** Persists the session when the server renews its access token. */
    private val store: AppStore,
) : ChatBackend, CreditAccount {

    /**
     * Recomputed on each read from the current session, so it follows a replaced session.
     */
    override val accountName: String? get() = ServerProtocol.personName(session.displayName)

    /** The server this talks to, and whether it is OpenOctop Cloud. */
    val baseUrl: String get() = session.baseUrl
    val isCloud: Boolean get() = session.cloud

    /**
     * Null until balance has read an account id from the wallet; for account abc the key is
     * cloud:abc.
     */
    override val walletKey: String? get() = walletAccount?.let { "cloud:$it" }

    override var definesBotsLocally: Boolean = false
        private set

    /** Group chats are always supported. */
    override val supportsGroups: Boolean = true

    /**
     * Parses the base URL on each read, so a malformed URL throws here. For example, https on port
     * 443 gives just the host, while http on port 8080 gives host:8080.
     */
    override val connectionLabel: String
        get() = session.baseUrl.toHttpUrl().let { url ->
            // The bare host on the standard port, or 'host:port' once it is anything else.
            if (url.port == HttpUrl.defaultPort(url.scheme)) url.host else "${url.host}:${url.port}"
        }

    /**
     * The current session; replaced when the server hands out a renewed access token.
     * Volatile, so a replaced session is seen by other threads without locking.
     */
    @Volatile
    internal var session: ServerSession = session
        private set

    // Background work such as persisting a renewed token. SupervisorJob keeps one failed job from
    // cancelling the others.
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Open chat sockets keyed by conversation id. stop looks one up to send a cancel frame, and
     * signOut cancels every entry. The map is concurrent so those lookups can run alongside other
     * coroutines.
     */
    internal val sockets = ConcurrentHashMap<String, WebSocket>()

    /**
     * Last bot list returned by bots(); groups() fills it first while it is still empty.
     */
    private var directory: List<BotProfile> = emptyList()

    /**
     * Null means not fetched yet or dropped by forgetToolLabels. A failed fetch leaves it null, so
     * the next toolLabels call tries again.
     */
    @Volatile
    private var labelCache: Map<String, String>? = null

    /**
     * Cached result of voiceSupport; unlike labelCache, a failed lookup is cached too, as no
     * support.
     */
    private var voice: VoiceSupport? = null

    // The cloud wallet's account, learned from the wallet balance.
    @Volatile private var walletAccount: String? = null

    // Adds the bearer token to every request and picks up a renewed token from each response.
    private val client = Http.client.newBuilder().addInterceptor { chain ->
        val response = chain.proceed(
            chain.request().newBuilder()
                .header("Authorization", "Bearer ${this.session.token}").build()
        )
        // Runs for every response, failed statuses included, so a renewed token is adopted before
        // the caller sees the response.
        adoptRenewedToken(response)
        response
    }.build()

    /**
     * Shares client's interceptor, so it carries the same token handling; only the read timeout
     * passed to withReadTimeout differs. It is used for uploads, bot creation, voice, group posts
     * and streamed runs.
     */
    private val slowClient = client.withReadTimeout(900L)

    private fun adoptRenewedToken(response: Response) {
        // A missing or blank header means no renewal.
        val renewed = response.header("X-Octop-Access-Token")?.takeIf { it.isNotBlank() } ?: return
        // An unchanged token is ignored, so repeated responses carrying it cause no store write.
        if (renewed == session.token) return
        session = session.copy(token = renewed)
        // Captures the new session in a local, so the background write stores exactly this value
        // even if a later renewal replaces the property first.
        val stored = session
        // Saved on the background scope so the interceptor does not wait on storage; signOut
        // cancels this scope.
        background.launch { store.setServerSession(stored) }
    }

    /**
     * Appends the path to the base URL and adds the query parameters in name order, so equal maps
     * give identical URLs, e.g. limit=50 and after=x become ?after=x&limit=50. addQueryParameter
     * percent-encodes names and values.
     */
    internal fun url(path: String, query: Map<String, String> = emptyMap()): String {
        val http = (session.baseUrl + path).toHttpUrl().newBuilder()
        query.toSortedMap().forEach { (name, value) ->
            http.addQueryParameter(name, value)
        }
        return http.build().toString()
    }

    /** A request to the server, returning the response body; a failed status throws [ApiException]. */
    private suspend fun raw(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        client: OkHttpClient = this.client,
    ): ByteArray {
        // POST and PUT without a body send an empty JSON object.
        val sent = body ?: if (method == "POST" || method == "PUT") Http.body(JsonObject(emptyMap())) else null
        // No Authorization header is set here; the interceptor on this backend's clients adds it.
        val request = Http.request(url(path, query)).method(method, sent).build()
        // use closes the response whether the block returns or throws.
        client.newCall(request).await().use { response ->
            // Read the body on the IO dispatcher.
            val data = withContext(Dispatchers.IO) { response.rawBytes() }
            // Error bodies are decoded as text and passed on with the status code, so callers such
            // as glance can branch on the status.
            if (!response.isSuccessful) throw ApiException.fromBody(response.code, data.decodeToString())
            return data
        }
    }

    /**
     * Entry point for an arbitrary endpoint. A null body still goes out as an empty JSON object
     * when the method is POST or PUT, through raw.
     */
    suspend fun call(method: String, path: String, body: JsonObject? = null): JsonElement =
        json(method, path, body = body?.let { Http.body(it) })

    /** The top-level value of [raw]'s body. */
    internal suspend fun json(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        client: OkHttpClient = this.client,
    ): JsonElement = Http.parse(raw(method, path, query, body, client).decodeToString())

    // MARK: credits

    override suspend fun balance(): Double {
        // Only cloud sessions have a wallet; any other server is reported as a bad response, not
        // as a zero balance.
        if (!isCloud) throw ApiException.badResponse()
        val wallet = json("GET", "/api/octop-bot/wallet", mapOf("source" to "cloud")).asObject()
        // Keeps the previously learned account when a reply lacks account_id, so one sparse reply
        // does not forget it.
        walletAccount = wallet?.str("account_id") ?: walletAccount
        // A reply without credits is an error, not zero.
        return wallet?.double("credits") ?: throw ApiException.badResponse()
    }

    @Throws(ApiException::class, CheckoutRefused::class)
    override suspend fun checkoutUrl(scenario: CreditScenario?): String {
        // Checkout is refused outright for non-cloud sessions.
        if (!isCloud) throw CheckoutRefused()
        // The recharge body needs the wallet account. When it is unknown, one balance call is made
        // to learn it, and if it is still null afterwards the call fails.
        val account = walletAccount ?: run {
            balance() // learns the account
            walletAccount ?: throw ApiException.badResponse()
        }
        val response = json("POST", "/api/octop-bot/wallet/recharge",
            body = Http.body(ServerProtocol.rechargeBody(account, scenario?.need, scenario?.reason)))
        // A reply without a usable checkout URL counts as a refusal, not as a protocol error.
        return ServerProtocol.cloudCheckoutUrl(response) ?: throw CheckoutRefused()
    }

    /**
     * The window is fixed at the last 30 days; only the bucket granularity varies.
     */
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
        // Deletion is only requested for cloud sessions.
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
            // A 404 means there is nothing to glance at and yields null; every other failure is
            // rethrown.
            if (e.status == 404) null else throw e
        }
    }

    suspend fun screenUrl(botId: String, control: Boolean): String {
        // Only this request gets the SCREEN_SECONDS read timeout; the rest of the backend keeps
        // the default client.
        val body = json(
            "POST",
            "/api/octop-bot/computers/${segment(botId)}/screen",
            client = client.withReadTimeout(SCREEN_SECONDS),
        ).asObject()
        val wsPath = body?.str("ws_path") ?: throw ApiException.badResponse()
        // ws_path is required, while session may be absent and is passed on as null.
        return ServerProtocol.screenPage(baseUrl, botId, wsPath, body.str("session"), control)
            ?: throw ApiException.badResponse()
    }

    suspend fun downloadLink(uri: String): String {
        // Asks the server for a direct link to the file; only https or the server's own scheme is accepted.
        val parsed = (session.baseUrl + uri).toHttpUrl()
        // Rebuilds the query of uri as a map so url() can re-add it sorted and encoded; a
        // parameter without a value becomes an empty string.
        val query = buildMap {
            for (i in 0 until parsed.querySize) {
                put(parsed.queryParameterName(i), parsed.queryParameterValue(i).orEmpty())
            }
        }
        // The link endpoint is the file's path with -link appended, e.g. /files/a.txt asks
        // /files/a.txt-link.
        val body = json("POST", "${parsed.encodedPath}-link", query).asObject()
        // On an http server both http and https links pass this check; on an https server only
        // https links do.
        return body?.str("url")?.takeIf { it.startsWith("https://") || it.startsWith("${parsed.scheme}://") }
            ?: throw ApiException.badResponse()
    }

    /** Size of a server file from a HEAD request; null when unknown or when the request fails. */
    suspend fun fileSize(uri: String): Long? = try {
        // Built without a token header; client's interceptor adds it.
        val request = Http.request(session.baseUrl + uri).head().build()
        client.newCall(request).await().use { response ->
            if (response.isSuccessful) response.header("Content-Length")?.toLongOrNull() else null
        }
    } catch (e: Throwable) {
        // Any failure collapses to null, so callers see an unknown size instead of an error.
        null
    }

    suspend fun downloadFile(uri: String, target: File) {
        val request: Request
        val http: OkHttpClient
        if (isCloud && ServerProtocol.isWorkspaceDownload(uri)) {
            // Cloud workspace files come from a separate download link,
            // fetched with the shared client instead of this backend's one.
            val link = downloadLink(uri)
            request = Http.request(link).header("Accept", "*/*").build()
            // The shared client lacks this backend's interceptor, so the link is fetched without
            // the session's bearer token.
            http = Http.client.withReadTimeout(300)
        } else {
            request = Http.request(session.baseUrl + uri).header("Accept", "*/*")
                .build()
            http = client.withReadTimeout(300)
        }
        http.newCall(request).await().use { response ->
            if (!response.isSuccessful) {
                // The error body is read as text on the IO dispatcher and reduced to a message
                // before throwing with the status.
                val message = Http.errorMessage(
                    withContext(Dispatchers.IO) { response.body?.string().orEmpty() }
                )
                throw ApiException.from(response.code, message)
            }
            // Copies the body to the target, overwriting any existing file; a response with no
            // body leaves the target untouched.
            withContext(Dispatchers.IO) {
                response.body?.byteStream()?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
            }
        }
    }

    // --- Wire: bots ---------------------------------------------------------

    suspend fun upcoming(botId: String): List<BotActivity.UpcomingJob> {
        val value = json("GET", "/api/octop-bot/bots/${segment(botId)}/upcoming")
        return BotActivity.upcoming(value)
    }

    suspend fun library(botId: String): List<BotActivity.LibraryFile> {
        val value = json("GET", "/api/octop-bot/bots/${segment(botId)}/library")
        return BotActivity.library(value)
    }

    suspend fun setCronEnabled(botId: String, jobId: String, enabled: Boolean) {
        json(
            "PATCH",
            "/api/agents/${segment(botId)}/cron/${segment(jobId)}",
            body = Http.body(buildJsonObject { put("enabled", enabled) }),
        )
    }

    /** Fetches the bytes behind a download path in either access mode. */
    @Throws(ApiException::class)
    suspend fun fileBytes(uri: String): ByteArray =
        if (isCloud) {
            // Direct-link mode: ask the backend for a download link and
            // fetch the bytes from it, not through the API.
            val link = downloadLink(uri)
            val request = Http.request(link).build()
            // Fetched through the shared client, so the link carries no bearer token from this
            // backend.
            val call = Http.client.withReadTimeout(900L).newCall(request)
            call.await().use { response ->
                if (!response.isSuccessful) throw ApiException.from(response.code, null)
                withContext(Dispatchers.IO) { response.body.bytes() }
            }
        } else {
            // Splits uri into path and query so raw can rebuild the URL through url(); valueless
            // parameters become empty strings.
            val url = (session.baseUrl + uri).toHttpUrl()
            val parameters = buildMap<String, String> {
                for (index in 0 until url.querySize) put(url.queryParameterName(index), url.queryParameterValue(index).orEmpty())
            }
            // Sent with slowClient, so it gets that client's longer read timeout.
            raw("GET", url.encodedPath, parameters, client = slowClient)
        }

    /**
     * URLEncoder encodes for forms and turns spaces into plus signs; replacing them yields a path
     * segment, e.g. my bot/1 becomes my%20bot%2F1. A literal plus is already %2B, so the replace
     * leaves it alone.
     */
    private fun segment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    internal fun agent(bot: BotProfile): String = "/api/agents/${segment(bot.id)}"
    private fun group(id: String): String = "/api/octop-bot/groups/${segment(id)}"

    /**
     * Keeps only the first part of the workspace result and remembers it in directory for
     * groups().
     */
    override suspend fun bots(): List<BotProfile> =
        ServerProtocol.workspace(json("GET", "/api/octop-bot/workspace")).first.also { directory = it }

    suspend fun startBot(bot: BotProfile) {
        // raw is used because the reply is ignored; with no body, an empty JSON object is sent.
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
        // Uses slowClient's longer read timeout, since creating an agent goes through this one
        // request.
        val created = json("POST", "/api/agents", body = body, client = slowClient)
        val obj = created.asObject() ?: throw ApiException.badResponse()
        // The new bot's id comes from agent_id; without it the creation counts as failed, even
        // though the server may have made the bot.
        val id = obj.str("agent_id") ?: throw ApiException.badResponse()
        // The appearance is best effort; the bot exists either way.
        runCatching { setLook(BotProfile(id = id, name = name, look = look), look) }
        return id
    }

    override suspend fun models(): List<ModelOption> = emptyList()

    /** The server's tool label catalog, fetched once and cached. Empty on failure. */
    internal suspend fun toolLabels(): Map<String, String> {
        // After the first successful fetch, the cached map is returned without a request.
        labelCache?.let { return it }
        return runCatching { ServerProtocol.toolLabels(json("GET", "/api/i18n/tools")) }
            .onSuccess { labelCache = it }
            .getOrDefault(emptyMap())
    }

    /** Drops the cached catalog so the next [toolLabels] call fetches it again. */
    fun forgetToolLabels() {
        labelCache = null
    }

    /**
     * Asks for at most 50 threads.
     */
    override suspend fun conversations(bot: BotProfile): List<ConversationSummary> =
        ServerProtocol.conversations(
            json("GET", "${agent(bot)}/threads", mapOf("limit" to "50")),
            bot.id,
        )

    /**
     * Keeps the messages and drops the pending item of the transcript.
     */
    override suspend fun messages(
        conversation: ConversationSummary,
        bot: BotProfile,
    ): List<ChatMessage> = transcript(conversation, bot).messages

    override suspend fun transcript(
        conversation: ConversationSummary,
        bot: BotProfile,
    ): Transcript {
        // The history may still be loading on the server; poll a bounded number of times.
        repeat(20) {
            // toolLabels is called on every pass but only fetches until it first succeeds.
            val page =
                ServerProtocol.historyPage(
                    json(
                        "GET",
                        "${agent(bot)}/threads/${segment(conversation.id)}/history",
                        mapOf("limit" to "50"),
                    ),
                    toolLabels(),
                    bot.id,
                )
            if (!page.loading) {
                return Transcript(page.messages, page.pending)
            }
            // The server's retry hint is clamped to 300–3000 ms: a hint of 0 waits 300 ms, and a
            // hint of 10000 waits 3000 ms. At most 20 passes gives about a minute of waiting plus
            // request time.
            delay(page.retryAfterMs.coerceIn(300L, 3000L))
        }
        // A history that is still loading after 20 pages yields an empty transcript with no
        // pending item, not an error.
        return Transcript(emptyList(), null)
    }

    override suspend fun deleteConversation(
        conversation: ConversationSummary,
        bot: BotProfile,
    ) {
        raw("DELETE", "${agent(bot)}/threads/${segment(conversation.id)}")
    }

    // The server keeps the thread's history itself, so [history] is not sent.
    override fun send(
        text: String,
        images: List<ImageAttachment>,
        bot: BotProfile,
        conversation: String?,
        history: List<ChatMessage>,
        model: String?,
        device: DeviceToolbox,
    ): Flow<StreamEvent> =
        // The chat socket announces a new thread, uploads the photos first and streams the run;
        // stop() and signOut() reach it through [sockets].
        channelFlow { sendStream(this, conversation, device, images, text, bot, model) }

    /** Uploads one image attachment as a JPEG form part and returns the server's JSON object. */
    @Throws(ApiException::class)
    internal suspend fun upload(
        image: ImageAttachment,
        index: Int,
        bot: BotProfile,
    ): JsonObject {
        // Seconds since the epoch, so uploads in the same second differ only by index; index 0
        // gives photo-<seconds>-1.jpg.
        val timestamp = System.currentTimeMillis() / 1000
        val filename = "photo-$timestamp-${index + 1}.jpg"
        val form = Http.form(listOf(FormPart.File("file", image.jpeg, filename, "image/jpeg")))

        // A reply that is not a JSON object fails the upload.
        return json("POST", "${agent(bot)}/upload", body = form, client = slowClient)
            .asObject() ?: throw ApiException.badResponse()
    }

    // ── Human-in-the-loop pause/resume ────────────────────────────────────

    /**
     * Resume a backend HITL pause: POST the decisions to the agent's
     * `/chat/hitl/resume` endpoint and stream the resumed run's events.
     * The OkHttp [call] is canceled when the flow ends or fails.
     */
    override fun resumeHitl(
        bot: BotProfile,
        conversation: String,
        pendingId: String?,
        decisions: List<HitlDecision>,
    ): Flow<StreamEvent> =
        channelFlow {
            // The resume endpoint gets the decisions as a JSON body and answers with an event
            // stream.
            val request =
                Http.request(url("${agent(bot)}/chat/hitl/resume"))
                    .header("Accept", "text/event-stream")
                    .post(Http.body(ServerProtocol.hitlResume(conversation, pendingId, decisions)))
                    .build()
            // slowClient's long read timeout lets the stream sit idle between events.
            val call = slowClient.newCall(request)
            // Unlike send, a resumed run ends on `done`.
            val mapper = ServerProtocol.FrameMapper(toolLabels(), endsOnDone = true)
            try {
                // pumpFrames blocks, so it runs on the IO dispatcher. The finally cancels the call
                // whether the read ends, throws or the collector stops, which closes the
                // connection.
                withContext(Dispatchers.IO) { pumpFrames(call, mapper, conversation, this@channelFlow) }
            } finally {
                call.cancel()
            }
        }

    /**
     * Executes [call] and folds each SSE `data` frame through [mapper] into [scope], until the
     * mapper finishes the run or the stream ends. Blocking; run it on the IO dispatcher. A failed
     * status throws [ApiException.fromBody], a dropped stream [ApiException.network].
     */
    private fun pumpFrames(
        call: Call,
        mapper: ServerProtocol.FrameMapper,
        conversation: String,
        scope: ProducerScope<StreamEvent>,
    ) {
        try {
            // execute blocks this thread until the response arrives.
            call.execute().use { response ->
                if (!response.isSuccessful) throw ApiException.fromBody(response.code, response.body.string())
                // The callback's result continues the read on true and ends it on false, as the
                // skip and Finished branches use it.
                response.body.source().forEachSseEvent { event ->
                    // Data that is not a JSON object is skipped.
                    val frame = Http.parse(event.data).asObject() ?: return@forEachSseEvent true
                    when (val outcome = mapper.map(frame, conversation)) {
                        // Finished ends the read without sending anything more.
                        ServerProtocol.FrameMapper.Outcome.Finished -> false
                        // A collector that has gone away ends the read.
                        is ServerProtocol.FrameMapper.Outcome.Events ->
                            outcome.events.all { scope.trySendBlocking(it).isSuccess }
                    }
                }
            }
        } catch (error: IOException) {
            // An error that is already an ApiException passes through unchanged; any other I/O
            // failure becomes a network error.
            throw error as? ApiException ?: ApiException.network()
        }
    }

    override suspend fun stop(conversation: String, bot: BotProfile) {
        // A conversation with no open socket makes this a no-op; the cancel frame travels over the
        // existing socket, not a new request.
        sockets[conversation]?.send(ServerProtocol.cancel(conversation).toString())
    }

    // ---- group rooms ----

    suspend fun groups(): List<GroupSummary> {
        // Loads the bot list into directory first when it is still empty.
        if (directory.isEmpty()) bots()
        return ServerProtocol.groups(json("GET", "/api/octop-bot/groups"))
    }

    suspend fun createGroup(name: String, members: List<BotProfile>) {
        val body = Http.body(ServerProtocol.groupCreate(name, members))
        json("POST", "/api/octop-bot/groups", body = body)
    }

    suspend fun groupMessages(groupId: String, afterId: String?): List<GroupMessage> {
        // after_id is sent only when given; otherwise the query is empty.
        val query = if (afterId != null) mapOf("after_id" to afterId) else emptyMap()
        return ServerProtocol.groupMessages(json("GET", "${group(groupId)}/messages", query))
    }

    suspend fun groupDrafts(groupId: String): List<GroupDraft> =
        ServerProtocol.groupDrafts(json("GET", "${group(groupId)}/drafts"))

    suspend fun postGroupMessage(
        groupId: String, requestId: String, text: String, mentionIds: List<String>
    ) {
        // requestId travels in the body built by ServerProtocol.groupPost.
        val body = Http.body(ServerProtocol.groupPost(requestId, text, mentionIds))
        // Sent with the slow client.
        raw("POST", "${group(groupId)}/messages", body = body, client = slowClient)
    }

    /**
     * A reply that is not an object, or that has no text, reads as an empty string.
     */
    suspend fun groupMemory(groupId: String): String =
        json("GET", "${group(groupId)}/memory").asObject()?.str("text") ?: ""

    suspend fun groupGoal(groupId: String): GroupGoal? =
        ServerProtocol.groupGoal(json("GET", "${group(groupId)}/goal"))

    // ---- voice ----

    override suspend fun voiceSupport(): VoiceSupport {
        // Returns the cached result after the first call.
        voice?.let { return it }
        // Any failure counts as no voice support, with both flags false, and is cached like a
        // success.
        val support = runCatching { ServerProtocol.voiceSupport(json("GET", "/api/voice/active")) }
            .getOrDefault(VoiceSupport(false, false))
        return support.also { voice = it }
    }

    override suspend fun transcribe(audio: ByteArray): String {
        // The language hint follows Http.isChinese: zh-CN when it is true, otherwise en-US.
        val body = Http.form(
            listOf(
                FormPart.File("audio", audio, "voice.m4a", "audio/mp4"),
                FormPart.Field("language", if (Http.isChinese()) "zh-CN" else "en-US")
            )
        )
        // A reply without text yields an empty string.
        return json("POST", "/api/voice/stt", body = body, client = slowClient).asObject()?.str("text") ?: ""
    }

    override suspend fun speech(text: String): ByteArray {
        // Text beyond 4000 characters is cut off before it is sent.
        val body = Http.body(buildJsonObject { put("text", text.take(4000)) })
        // Returns the response body as is, as audio bytes.
        return raw("POST", "/api/voice/tts", body = body, client = slowClient)
    }

    override suspend fun signOut() {
        // Open sockets are cancelled before the stored session is cleared.
        sockets.values.forEach { it.cancel() }
        // Cancelling background stops queued token writes; later renewals launch nothing on the
        // cancelled scope.
        background.cancel()
        store.setServerSession(null)
    }

    companion object {
        const val SCREEN_SECONDS = 360L

        /**
         * Requests with the shared client and no token. A successful body that does not parse to
         * an object becomes an empty object, so callers can read optional fields.
         */
        private suspend fun anonymous(
            base: String,
            method: String,
            path: String,
            body: JsonObject? = null,
        ): JsonObject {
            val request = Http.request("$base$path")
                .method(method, body?.let(Http::body))
                .build()

            return Http.client.newCall(request).await().use { response ->
                val text = withContext(Dispatchers.IO) { response.body?.string().orEmpty() }
                if (!response.isSuccessful) {
                    throw ApiException.fromBody(response.code, text)
                }
                Http.parse(text).asObject() ?: JsonObject(emptyMap())
            }
        }

        suspend fun probe(typed: String): Probe {
            // An address that normalizeUrl rejects throws IllegalArgumentException carrying the
            // typed text.
            val base = ServerProtocol.normalizeUrl(typed) ?: throw IllegalArgumentException(typed)
            return try {
                Probe(base, mode(base))
            } catch (error: ApiException) {
                // Retry over plain HTTP only when no scheme was typed and the network failed.
                if (error.kind != ApiException.Kind.Network || typed.contains("://")) {
                    // Status errors, and any failure when a scheme was typed, are rethrown
                    // unchanged.
                    throw error
                }
                // For a bare typed host whose https attempt hit a network error, the normalized
                // https address is retried as http. Typing the scheme explicitly skips this retry.
                val fallback = base.replaceFirst("https://", "http://")
                Probe(fallback, mode(fallback))
            }
        }

        private suspend fun mode(base: String): SignInMode {
            val setup = anonymous(base, "GET", "/api/setup/status")
            // A setup status without lynxce_login set to true means no sign-in this app supports.
            if (setup.bool("lynxce_login") != true) {
                return SignInMode.Unsupported
            }

            // Failures of the status request are swallowed; a null status then falls through to
            // Lynxce with claimed false.
            val status = runCatching {
                anonymous(base, "GET", "/api/auth/lynxce/status")
            }.getOrNull()
            // The cloud flag wins over legacy_owner and claimed, and a cloud server is reported as
            // claimed.
            if (status?.bool("cloud") == true) {
                return SignInMode.Lynxce(claimed = true, cloud = true)
            }
            return if (status?.bool("legacy_owner") == true) {
                SignInMode.Legacy
            } else {
                SignInMode.Lynxce(claimed = status?.bool("claimed") == true)
            }
        }

        suspend fun signInWithLynxce(
            base: String,
            account: String,
            password: String,
            store: AppStore,
            localPassword: String? = null,
        ): ServerBackend {
            val body = buildJsonObject {
                put("account", account)
                put("password", password)
                put("locale", if (Http.isChinese()) "zh" else "en")
                // The local password is only sent when it is non-empty.
                if (!localPassword.isNullOrEmpty()) {
                    put("local_password", localPassword)
                }
            }
            val response = anonymous(base, "POST", "/api/auth/lynxce/login", body)
            return finish(base, response, store)
        }

        /** Asks the server to send a Lynxce sign-in code to [target]. */
        suspend fun requestLynxceCode(base: String, target: String) {
            val body = ServerProtocol.lynxceCodeBody(target, Http.isChinese())
            anonymous(base, "POST", "/api/auth/lynxce/code", body)
        }

        /** Trades the code (and the local password, when given) for a session. */
        suspend fun signInWithLynxceCode(
            base: String,
            target: String,
            code: String,
            store: AppStore,
            localPassword: String? = null,
        ): ServerBackend {
            val body = ServerProtocol.lynxceCodeLoginBody(target, code, Http.isChinese(), localPassword)
            return finish(base, anonymous(base, "POST", "/api/auth/lynxce/code-login", body), store)
        }

        /**
         * Whether the Lynxce cloud answers with its server info. Uses a short read timeout and
         * reports false on any failure.
         */
        suspend fun lynxceCloudAvailable(): Boolean =
            try {
                // Queries a fixed server-info address with the shared client and a read timeout of
                // 4 passed to withReadTimeout.
                val call =
                    Http.client
                        .withReadTimeout(4)
                        .newCall(Http.request("https://bot.cloud-service.example/api/octop-bot/server-info").get().build())
                call.await().use { response ->
                    if (!response.isSuccessful) return@use false
                    val text = withContext(Dispatchers.IO) { response.body?.string().orEmpty() }
                    // A successful reply counts only if ServerProtocol.isCloudInfo accepts its
                    // parsed body.
                    ServerProtocol.isCloudInfo(Http.parse(text))
                }
            } catch (_: Throwable) {
                false
            }

        /** Builds a session from a sign-in response, stores it and returns a backend for it. */
        private suspend fun finish(
            base: String,
            body: JsonObject,
            store: AppStore,
        ): ServerBackend {
            // A reply without access_token fails the sign-in. The display name defaults to empty
            // and is trimmed, and cloud is set only when the flag is exactly true.
            val token = body.str("access_token") ?: throw ApiException.badResponse()
            val user = body.obj("user")
            val session =
                ServerSession(
                    baseUrl = base,
                    token = token,
                    displayName = user?.str("display_name").orEmpty().trim(),
                    cloud = body.bool("cloud") == true,
                )
            // The session is saved before the backend is built, so it persists even if the caller
            // drops the returned backend.
            store.setServerSession(session)
            return ServerBackend(session, store)
        }

        /** A base URL and the sign-in mode it offers. */
        class Probe(
            val base: String,
            val mode: SignInMode,
        )

        /**
         * mode() returns Unsupported when setup lacks the login flag, Lynxce with cloud true for a
         * cloud status, Legacy for legacy_owner, and otherwise Lynxce with the server's claimed
         * flag.
         */
        sealed interface SignInMode {
            /** Lynxce account sign-in. */
            data class Lynxce(
                val claimed: Boolean,
                val cloud: Boolean = false,
            ) : SignInMode

            /** Legacy sign-in. */
            data object Legacy : SignInMode

            /** No supported sign-in. */
            data object Unsupported : SignInMode
        }
    }
}

/**
 * Reads the whole body into memory and blocks while doing so, which is why raw calls it on the IO
 * dispatcher.
 */
internal fun Response.rawBytes(): ByteArray = body.bytes()
