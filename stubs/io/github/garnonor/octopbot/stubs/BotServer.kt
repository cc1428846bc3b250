package io.github.garnonor.octopbot.stubs

import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket

/**
 * Stands in for an octop-bot agent server (net/ServerBackend*.kt, net/ServerProtocol.kt,
 * net/ServerModelKeys.kt): the own bot server whose address the user types, and, with [cloud], the
 * cloud bot server (`https://bot.lynxce.cn`, the probe host `bot.cloud-service.example`), which
 * speaks the same protocol and adds the wallet, account deletion, direct download links and the
 * cloud computer.
 *
 * Sign-in goes through a Lynxce account (password or one-time code, [codeFor]); an unknown account
 * signs up with its first password. Every other call needs the bearer token it handed out (the chat
 * socket takes it as `?token=`); a missing or stale token answers 401 with the error envelope
 * `{"error":{"code","message"}}`, which the app meets with a sign-out.
 *
 * It is a plain agent: what it says is worked out from what it is sent, and it keeps what the app
 * creates (bots, threads, groups, files, jobs, keys) in memory. A chat turn (over the WebSocket
 * `chat/ws` or as server-sent events from `chat`) reasons in one line, runs a `count_words` tool
 * step, streams "Echo: <text>" back word by word, and, when the text asks for it:
 * - "file"/"attachment"/"document" (as a word, not in a path or link): writes the text to a
 *   workspace file and sends it;
 * - "image"/"picture" (likewise): draws a small PNG into the workspace and sends it;
 * - "every"/"remind"/"schedule": adds an upcoming job;
 * - "computer"/"browser" (cloud): starts the bot's cloud computer;
 * - a device tool's name (from `device_tools`): asks the phone to run it (HITL), with arguments
 *   made as [Completions] makes them, from the tool's parameters in the app's bundled catalog
 *   (device_tools.json) and the `name=value`s of the text;
 * - "question"/"ask me": asks a question whose options are the text's first words (HITL);
 * - "approve"/"approval"/"permission": asks to approve a `run_command` step (HITL).
 * `chat/hitl/resume` answers the decisions and ends with `done`.
 */
class BotServer(
    val cloud: Boolean,
    private val publicBase: String?,
    private val vendorBase: () -> String,
) {
    private val host = StandInHost(if (cloud) "cloud bot server" else "bot server", ::handle)
    private val workers = daemons(if (cloud) "cloud-bot-server" else "bot-server")

    val port: Int get() = host.port
    val origin: String get() = host.origin

    /** The address the app reaches this server under (direct download links start with it). */
    private val base: String get() = publicBase ?: origin

    /**
     * Pause between streamed frames (and between the words of a group reply, before a conversation's history and
     * before the probe's first answer).
     */
    @Volatile
    var delayMs = 30L

    /**
     * Whether the probe `GET /api/octop-bot/server-info` reports the cloud edition; when it does,
     * the app signs in to Lynxce through this server rather than directly. Off by default.
     */
    @Volatile
    var cloudAvailable = false

    /** When set, the server still has a legacy owner: sign-in needs this as `local_password`. */
    @Volatile
    var legacyPassword: String? = null

    private class Account(val id: String, val account: String, var password: String?, val displayName: String)

    private class WorkspaceFile(val path: String, val mime: String, val bytes: ByteArray, val createdAt: Instant)

    private class Job(val id: String, val name: String, val schedule: String, var enabled: Boolean = true)

    private class Row(val role: String) {
        val id = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis() / 1000.0
        val text = StringBuilder()
        val thinking = StringBuilder()
        val tools = mutableListOf<Pair<String, String>>()
        var images: List<String> = emptyList()
        var files: List<JsonObject> = emptyList()
        var errorCode: String? = null
        var failed = false
    }

    private class Conversation(val id: String) {
        val rows = mutableListOf<Row>()
        var title = ""
        var lastActive: Instant = Instant.now()
        var pending: JsonObject? = null
        var reply: Row? = null
    }

    private class Computer {
        var state = "none"
        var since = 0L
        var takeover = false
        var window: String? = null
    }

    private class Bot(val id: String, var name: String, var description: String?, val isMain: Boolean) {
        var shape: String? = null
        var color: String? = null
        var state = "ready"
        var preparingReads = 0
        var lastError: String? = null
        val threads = LinkedHashMap<String, Conversation>()
        val files = LinkedHashMap<String, WorkspaceFile>()
        val jobs = LinkedHashMap<String, Job>()
        val computer = Computer()
    }

    private class GroupMessage(val id: Long, val role: String, val agentId: String?, val text: String, val requestId: String?) {
        val createdAt = System.currentTimeMillis() / 1000.0
    }

    private class Group(val id: String, val name: String, val adminId: String, val memberIds: List<String>) {
        val messages = mutableListOf<GroupMessage>()
        val drafts = LinkedHashMap<String, String>()
    }

    private class Key(val id: String, val vendor: String, val name: String, val baseUrl: String, val hint: String)

    private class Usage(val account: Account, val botId: String, val botName: String, val model: String, val tokens: Long) {
        val at: Instant = Instant.now()
    }

    private inner class State {
        var counter = 0L
        val accounts = LinkedHashMap<String, Account>()
        val tokens = HashMap<String, Account>()
        val codes = HashMap<String, String>()
        var renew = false
        var claimed = false
        val bots = LinkedHashMap<String, Bot>()
        val groups = LinkedHashMap<String, Group>()
        val keys = LinkedHashMap<String, Key>()
        var inUse: String? = null
        var selectedModel: String? = null
        val usage = mutableListOf<Usage>()
        val links = HashMap<String, Pair<String, String>>()
        val failures = mutableListOf<Triple<String, Int, String?>>()
        var failTurn: Pair<String?, String>? = null
        var dropTurn = false
        val spoken = mutableListOf<String>()

        init {
            bots["main"] = Bot("main", "Chief", "Leads the team and answers first.", isMain = true)
        }

        fun next(): Long = ++counter
    }

    private var state = State()

    /** The device tools' parameters by name, as the server knows them: the app's bundled catalog. */
    private val deviceParameters: Map<String?, JsonObject?> by lazy {
        (bundled("device_tools.json") as? JsonObject)?.a("tools")?.objects().orEmpty().associate { it.s("name") to it.o("parameters") }
    }

    fun start(port: Int = 0) = host.start(port)

    // ---- hooks for tests ------------------------------------------------------------------------

    /** Forgets every account, token, bot (but the chief), thread, group, file, job and key. */
    @Synchronized
    fun reset() {
        state = State()
        cloudAvailable = false
        legacyPassword = null
    }

    /** The last sign-in code sent to [target] (what the user would read in the message). */
    @Synchronized
    fun codeFor(target: String): String? = state.codes[target.trim()]

    /** Makes every token stale: the app's next call answers 401. */
    @Synchronized
    fun expireTokens() = state.tokens.clear()

    /** The next authenticated answer hands out a renewed token in `X-Octop-Access-Token`. */
    @Synchronized
    fun renewTokens() {
        state.renew = true
    }

    /** The next request whose path contains [path] fails with [status] (and error [code]). */
    @Synchronized
    fun failNext(path: String, status: Int = 500, code: String? = null) {
        state.failures += Triple(path, status, code)
    }

    /** The next chat turn ends in an `error` frame with [code] (e.g. `BOT_CLOUD_CREDITS_REQUIRED`). */
    @Synchronized
    fun failNextTurn(code: String? = null, message: String = "The bot could not answer.") {
        state.failTurn = code to message
    }

    /** The next chat turn over the socket drops the connection after its first frame. */
    @Synchronized
    fun dropNextTurn() {
        state.dropTurn = true
    }

    /** Marks a bot's start as failed with [error]; `POST /api/agents/{id}/start` starts it again. */
    @Synchronized
    fun failBot(id: String, error: String = "The bot could not start.") {
        state.bots[id]?.apply { this.state = "failed"; lastError = error; preparingReads = 0 }
    }

    /** The texts the app had read aloud (`/api/voice/tts`), oldest first. */
    @Synchronized
    fun spoken(): List<String> = state.spoken.toList()

    // ---- routing --------------------------------------------------------------------------------

    private fun handle(request: RecordedRequest): MockResponse {
        val p = request.segments()
        val method = request.method
        fun at(vararg pattern: String) =
            p.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == p[it] }

        // The chat socket and the streams run outside the lock; their frames take it one by one.
        if (method == "GET" && at("api", "agents", "*", "chat", "ws")) return socket(request, p[2])

        return synchronized(this) {
            open(request, method, ::at)
                ?: authenticated(request) { account -> route(request, method, p, account, ::at) }
        }
    }

    /** The calls that need no token; null for every other. */
    private fun open(request: RecordedRequest, method: String, match: (Array<out String>) -> Boolean): MockResponse? {
        fun at(vararg pattern: String) = match(pattern)
        val body = request.json()
        return when {
            method == "GET" && at("api", "setup", "status") ->
                ok(buildJsonObject { put("lynxce_login", true) }).newBuilder().headersDelay(delayMs, TimeUnit.MILLISECONDS).build()
            method == "GET" && at("api", "auth", "lynxce", "status") -> ok(buildJsonObject {
                if (cloud) put("cloud", true)
                put("claimed", state.claimed)
                put("legacy_owner", legacyPassword != null)
            })
            method == "GET" && at("api", "octop-bot", "server-info") ->
                if (cloud && !cloudAvailable) json(503, errorBody("UNAVAILABLE", "The cloud is not available."))
                else ok(buildJsonObject { put("product", "octop-bot"); put("edition", if (cloud) "cloud" else "self-hosted") })
            method == "POST" && at("api", "auth", "lynxce", "login") -> {
                val name = body.s("account")?.trim().orEmpty()
                val password = body.s("password").orEmpty()
                if (name.isEmpty() || password.isEmpty()) return json(400, errorBody("BAD_REQUEST", "Enter the account and password."))
                val account = state.accounts.getOrPut(name) { Account("acct-${state.next()}", name, null, name.substringBefore('@')) }
                if (account.password == null) account.password = password
                if (account.password != password) return json(401, errorBody("LYNXCE_LOGIN_FAILED", "Wrong account or password."))
                signedIn(account, body)
            }
            method == "POST" && at("api", "auth", "lynxce", "code") -> {
                val target = body.s("target")?.trim().orEmpty()
                if (target.isEmpty()) return json(400, errorBody("BAD_REQUEST", "Enter a phone number or e-mail address."))
                val code = (100_000 + (Math.random() * 900_000).toInt()).toString()
                state.codes[target] = code
                println("[bot server stand-in] code for $target: $code")
                ok()
            }
            method == "POST" && at("api", "auth", "lynxce", "code-login") -> {
                val target = body.s("target")?.trim().orEmpty()
                if (state.codes[target] == null || state.codes[target] != body.s("code")) {
                    return json(401, errorBody("LYNXCE_CODE_INVALID", "The code is wrong or has expired."))
                }
                state.codes.remove(target)
                val account = state.accounts.getOrPut(target) { Account("acct-${state.next()}", target, null, target.substringBefore('@')) }
                signedIn(account, body)
            }
            method == "GET" && at("octop-bot", "screen", "*") -> MockResponse.Builder().code(200)
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .body("<!doctype html><title>Screen</title><p>Screen of ${request.segments()[2]}, " +
                    "control ${request.query("control")}.</p>")
                .build()
            method == "GET" && at("direct", "*") -> {
                val (botId, path) = state.links[request.segments()[1]] ?: return json(404, errorBody("NOT_FOUND", "The link has expired."))
                val file = state.bots[botId]?.files?.get(path) ?: return json(404, errorBody("NOT_FOUND", "No such file."))
                bytes(file.bytes, file.mime)
            }
            else -> null
        }
    }

    private fun signedIn(account: Account, body: JsonObject): MockResponse {
        val legacy = legacyPassword
        if (legacy != null) {
            if (body.s("local_password") != legacy) return json(401, errorBody("LOCAL_PASSWORD_REQUIRED", "Enter the server's old password."))
            legacyPassword = null
        }
        state.claimed = true
        val token = "bot-" + UUID.randomUUID()
        state.tokens[token] = account
        return ok(buildJsonObject {
            put("access_token", token)
            put("token_type", "bearer")
            putJsonObject("user") { put("id", account.id); put("display_name", account.displayName) }
            put("cloud", cloud)
        })
    }

    private fun authenticated(request: RecordedRequest, answer: (Account) -> MockResponse): MockResponse {
        val account = state.tokens[request.bearer()]
            ?: return json(401, errorBody("UNAUTHORIZED", "Sign in again."))
        val failure = state.failures.firstOrNull { request.path().encodedPath.replace("//", "/").contains(it.first) }
        if (failure != null) {
            state.failures.remove(failure)
            return json(failure.second, errorBody(failure.third ?: "FAILED", "Failed on request."))
        }
        val response = answer(account)
        if (!state.renew) return response
        state.renew = false
        val renewed = "bot-" + UUID.randomUUID()
        state.tokens[renewed] = account
        return response.newBuilder().setHeader("X-Octop-Access-Token", renewed).build()
    }

    private fun route(
        request: RecordedRequest,
        method: String,
        p: List<String>,
        account: Account,
        match: (Array<out String>) -> Boolean,
    ): MockResponse {
        fun at(vararg pattern: String) = match(pattern)
        val body = request.json()
        val bot = if (p.size >= 3 && (p[1] == "agents" || p[1] == "octop-bot" && p[2] in setOf("bots", "computers"))) {
            state.bots[p.getOrNull(if (p[1] == "agents") 2 else 3)]
        } else null
        fun noBot() = json(404, errorBody("NOT_FOUND", "No such bot."))
        return when {
            // -- workspace and bots
            method == "GET" && at("api", "octop-bot", "workspace") -> ok(buildJsonObject {
                putJsonArray("bots") { for (b in state.bots.values) add(botRow(b)) }
                put("groups", groups())
            })
            method == "POST" && at("api", "agents") -> {
                val name = body.s("name")?.trim().orEmpty()
                if (name.isEmpty()) return json(400, errorBody("BAD_REQUEST", "A bot needs a name."))
                val id = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "bot" } + "-" + state.next()
                state.bots[id] = Bot(id, name, body.s("description") ?: body.s("system_prompt"), isMain = false).apply {
                    this.state = "preparing"; preparingReads = 1
                }
                ok(buildJsonObject { put("agent_id", id) })
            }
            method == "POST" && at("api", "agents", "*", "start") -> {
                bot ?: return noBot()
                bot.state = "preparing"; bot.preparingReads = 1; bot.lastError = null
                ok(buildJsonObject { put("agent_id", bot.id); put("state", "preparing") })
            }
            method == "PUT" && at("api", "octop-bot", "bots", "*", "appearance") -> {
                bot ?: return noBot()
                bot.shape = body.s("shape"); bot.color = body.s("color")
                ok(botRow(bot, read = false))
            }
            method == "GET" && at("api", "i18n", "tools") -> ok(buildJsonObject {
                putJsonObject("labels") {
                    for (tool in listOf("count_words", "send_file", "generate_image", "run_command", "ask_user_question")) {
                        put(tool, tool.replace('_', ' ').replaceFirstChar { it.uppercase() })
                    }
                }
            })

            // -- threads and history
            method == "GET" && at("api", "agents", "*", "threads") -> {
                bot ?: return noBot()
                val limit = request.query("limit")?.toIntOrNull() ?: 50
                ok(buildJsonArray {
                    for (thread in bot.threads.values.sortedByDescending { it.lastActive }.take(limit)) addJsonObject {
                        put("thread_id", thread.id)
                        put("has_messages", thread.rows.isNotEmpty())
                        put("title", thread.title)
                        put("last_active", thread.lastActive.toString())
                    }
                })
            }
            method == "POST" && at("api", "agents", "*", "threads") -> {
                bot ?: return noBot()
                ok(buildJsonObject { put("thread_id", newThread(bot).id) })
            }
            method == "GET" && at("api", "agents", "*", "threads", "*", "history") -> {
                val thread = bot?.threads?.get(p[4]) ?: return json(404, errorBody("NOT_FOUND", "No such thread."))
                val limit = request.query("limit")?.toIntOrNull() ?: 50
                // Taken now, answered after one frame's pause, as over a slow network.
                ok(buildJsonObject {
                    putJsonArray("messages") { for (row in thread.rows.takeLast(limit)) add(historyRow(bot, row)) }
                    put("history_loading", false)
                    thread.pending?.let { put("hitl_pending", it) }
                }).newBuilder().headersDelay(delayMs, TimeUnit.MILLISECONDS).build()
            }
            method == "DELETE" && at("api", "agents", "*", "threads", "*") -> {
                bot ?: return noBot()
                bot.threads.remove(p[4]) ?: return json(404, errorBody("NOT_FOUND", "No such thread."))
                ok()
            }
            method == "POST" && at("api", "agents", "*", "upload") -> {
                bot ?: return noBot()
                val file = request.form().firstOrNull { it.name == "file" }
                    ?: return json(400, errorBody("BAD_REQUEST", "No file."))
                val name = file.filename ?: "upload-${state.next()}"
                val path = "uploads/$name"
                val mime = file.type ?: "application/octet-stream"
                bot.files[path] = WorkspaceFile(path, mime, file.bytes, Instant.now())
                ok(buildJsonObject {
                    put("url", downloadPath(bot.id, path)); put("media_type", mime)
                    put("workspace_path", path); put("filename", name)
                })
            }

            // -- chat as server-sent events, and the HITL resume
            method == "POST" && at("api", "agents", "*", "chat") -> {
                bot ?: return noBot()
                val given = body.s("thread_id") ?: body.s("conversation_id") ?: body.s("conversation")
                val thread = given?.let { bot.threads.getOrPut(it) { Conversation(it) } } ?: newThread(bot)
                val last = body.a("messages")?.objects()?.lastOrNull()
                val text = body.s("text") ?: body.s("message") ?: last?.let(::contentText).orEmpty()
                val images = (body.a("files") ?: body.a("attachments"))?.objects().orEmpty().mapNotNull { it.s("url") } +
                    last?.let(::contentImages).orEmpty()
                val frames = turn(account, bot, thread, text, images, strings(body.a("device_tools")), body.s("model"))
                stream(bot, thread, frames, tagged = given != null, announce = given == null)
            }
            method == "POST" && at("api", "agents", "*", "chat", "hitl", "resume") -> {
                bot ?: return noBot()
                val thread = bot.threads[body.s("thread_id")] ?: return json(404, errorBody("NOT_FOUND", "No such thread."))
                val pending = thread.pending ?: return json(409, errorBody("HITL_NOT_PENDING", "Nothing waits for a decision."))
                val pendingId = body.s("pending_id")
                if (pendingId != null && pendingId != pending.s("pending_id")) {
                    return json(409, errorBody("HITL_NOT_PENDING", "That request was already answered."))
                }
                thread.pending = null
                val frames = resume(account, bot, thread, pending, body.a("decisions")?.objects().orEmpty())
                stream(bot, thread, frames, tagged = true, announce = false)
            }

            // -- upcoming jobs, library, files
            method == "GET" && at("api", "octop-bot", "bots", "*", "upcoming") -> {
                bot ?: return noBot()
                ok(buildJsonObject {
                    putJsonArray("jobs") {
                        for (job in bot.jobs.values) addJsonObject {
                            put("id", job.id); put("name", job.name); put("enabled", job.enabled)
                            put("schedule", job.schedule); put("can_toggle", true)
                        }
                    }
                })
            }
            method == "PATCH" && at("api", "agents", "*", "cron", "*") -> {
                val job = bot?.jobs?.get(p[4]) ?: return json(404, errorBody("NOT_FOUND", "No such job."))
                job.enabled = body.b("enabled") ?: job.enabled
                ok(buildJsonObject { put("id", job.id); put("enabled", job.enabled) })
            }
            method == "GET" && at("api", "octop-bot", "bots", "*", "library") -> {
                bot ?: return noBot()
                val now = Instant.now()
                ok(buildJsonObject {
                    putJsonArray("files") {
                        for (file in bot.files.values.reversed()) addJsonObject {
                            put("name", file.path.substringAfterLast('/')); put("path", file.path); put("mime", file.mime)
                            val age = ChronoUnit.HOURS.between(file.createdAt, now)
                            put("period", if (age < 24) "today" else if (age < 24 * 7) "week" else "earlier")
                            put("url", downloadPath(bot.id, file.path))
                        }
                    }
                })
            }
            (method == "GET" || method == "HEAD") && at("api", "agents", "*", "workspace", "download") -> {
                bot ?: return noBot()
                val file = bot.files[request.query("path")] ?: return json(404, errorBody("NOT_FOUND", "No such file."))
                bytes(file.bytes, file.mime, head = method == "HEAD")
            }
            method == "POST" && at("api", "agents", "*", "workspace", "download-link") -> {
                bot ?: return noBot()
                val path = request.query("path")
                if (path == null || path !in bot.files) return json(404, errorBody("NOT_FOUND", "No such file."))
                val ticket = UUID.randomUUID().toString()
                state.links[ticket] = bot.id to path
                ok(buildJsonObject {
                    put("url", "$base/direct/$ticket")
                    put("expires_at", OffsetDateTime.now().plusMinutes(10).toString())
                })
            }

            // -- cloud computer
            p.size >= 4 && p[1] == "octop-bot" && p[2] == "computers" -> {
                if (!cloud) return json(404, errorBody("NOT_FOUND", "This server has no cloud computers."))
                bot ?: return noBot()
                computer(request, method, bot, body, ::at)
            }

            // -- groups
            method == "GET" && at("api", "octop-bot", "groups") -> ok(groups())
            method == "POST" && at("api", "octop-bot", "groups") -> {
                val members = strings(body.a("member_ids")).filter { it in state.bots }
                val name = body.s("name")?.trim().orEmpty()
                if (name.isEmpty() || members.isEmpty()) return json(400, errorBody("BAD_REQUEST", "A group needs a name and members."))
                val id = "g${state.next()}"
                state.groups[id] = Group(id, name, body.s("admin_id")?.takeIf { it in members } ?: members.first(), members)
                ok(buildJsonObject { put("group_id", id) })
            }
            p.size >= 4 && p[0] == "api" && p[1] == "octop-bot" && p[2] == "groups" -> {
                val group = state.groups[p[3]] ?: return json(404, errorBody("NOT_FOUND", "No such group."))
                groupRoute(request, method, p.drop(4), group, body, account)
            }

            // -- voice
            method == "GET" && at("api", "voice", "active") -> ok(buildJsonObject {
                putJsonObject("stt") { put("provider", "stand-in") }
                putJsonObject("tts") { put("provider", "stand-in") }
            })
            method == "POST" && at("api", "voice", "stt") -> {
                val audio = request.form().firstOrNull { it.name == "audio" }
                    ?: return json(400, errorBody("BAD_REQUEST", "No audio."))
                ok(buildJsonObject { put("text", heard(audio.bytes)) })
            }
            method == "POST" && at("api", "voice", "tts") -> {
                val text = body.s("text").orEmpty()
                if (text.isBlank()) return json(400, errorBody("BAD_REQUEST", "No text."))
                state.spoken += text
                bytes(wav(text), "audio/wav")
            }

            // -- wallet, usage, account
            method == "GET" && at("api", "octop-bot", "wallet") -> {
                if (!cloud) return json(404, errorBody("NOT_FOUND", "This server has no wallet."))
                ok(buildJsonObject { put("credits", 0); put("account_id", account.id) })
            }
            method == "POST" && at("api", "octop-bot", "wallet", "recharge") -> {
                if (!cloud) return json(404, errorBody("NOT_FOUND", "This server has no wallet."))
                if (body.s("expected_account_id") != account.id) return json(409, errorBody("ACCOUNT_MISMATCH", "Another account is signed in."))
                ok(buildJsonObject {
                    put("url", "https://admin.cloud.example/recharge?token=" + UUID.randomUUID().toString().replace("-", ""))
                    put("expires_at", OffsetDateTime.now().plusMinutes(15).truncatedTo(ChronoUnit.SECONDS).toString())
                })
            }
            method == "POST" && at("api", "octop-bot", "account", "delete") -> {
                if (!cloud) return json(404, errorBody("NOT_FOUND", "Accounts are not deleted here."))
                state.tokens.values.removeAll { it === account }
                state.accounts.remove(account.account)
                ok()
            }
            method == "GET" && at("api", "usage", "summary") -> usage(account, request.query("window"), request.query("granularity"))

            // -- model keys
            p.size >= 3 && p[0] == "api" && p[1] == "octop-bot" && p[2] == "model-keys" -> keys(method, p.drop(3), body)

            else -> json(404, errorBody("NOT_FOUND", "Unknown path ${request.target}."))
        }
    }

    // ---- workspace ------------------------------------------------------------------------------

    private fun botRow(bot: Bot, read: Boolean = true): JsonObject {
        val preparing = bot.preparingReads > 0
        val row = buildJsonObject {
            put("agent_id", bot.id); put("name", bot.name); bot.description?.let { put("description", it) }
            put("is_main", bot.isMain)
            if (bot.shape != null && bot.color != null) putJsonObject("avatar") { put("shape", bot.shape); put("color", bot.color) }
            put("state", if (preparing) "preparing" else bot.state)
            put("preparing", preparing)
            bot.lastError?.let { put("last_error", it) }
            put("enabled", true)
        }
        // A bot is ready after one read that saw it preparing.
        if (read && preparing && --bot.preparingReads == 0) bot.state = "ready"
        return row
    }

    private fun newThread(bot: Bot): Conversation = Conversation("t-${state.next()}").also { bot.threads[it.id] = it }

    private fun downloadPath(botId: String, path: String) = "/api/agents/${enc(botId)}/workspace/download?path=${enc(path)}"

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun historyRow(bot: Bot, row: Row): JsonObject = buildJsonObject {
        put("id", row.id); put("role", row.role); put("timestamp", row.timestamp); put("agent_id", bot.id)
        if (row.failed) { put("status", "error"); row.errorCode?.let { put("error_code", it) } }
        when (row.role) {
            "user" -> if (row.images.isEmpty()) put("content", row.text.toString()) else putJsonArray("content") {
                addJsonObject { put("type", "text"); put("text", row.text.toString()) }
                for (url in row.images) addJsonObject { put("type", "image"); putJsonObject("source") { put("type", "url"); put("url", url) } }
            }
            "tool" -> putJsonArray("content") {
                addJsonObject {
                    put("type", "tool_result"); put("name", "send_file")
                    put("output", JsonArray(row.files).toString())
                }
            }
            else -> putJsonArray("content") {
                if (row.thinking.isNotEmpty()) addJsonObject { put("type", "thinking"); put("thinking", row.thinking.toString()) }
                for ((id, name) in row.tools) addJsonObject { put("type", "tool_use"); put("id", id); put("name", name) }
                if (row.text.isNotEmpty()) addJsonObject { put("type", "text"); put("text", row.text.toString()) }
            }
        }
    }

    // ---- chat turns -----------------------------------------------------------------------------

    /** The frames of one turn, worked out from the user's text; the user's row is kept at once. */
    private fun turn(
        account: Account,
        bot: Bot,
        thread: Conversation,
        text: String,
        images: List<String>,
        deviceTools: List<String>,
        model: String?,
    ): List<JsonObject> {
        thread.rows += Row("user").apply { this.text.append(text); this.images = images }
        if (thread.title.isEmpty()) thread.title = text.trim().lineSequence().firstOrNull().orEmpty().take(40)
        thread.lastActive = Instant.now()
        thread.reply = Row("assistant").also { thread.rows += it }
        val frames = mutableListOf<JsonObject>()
        state.failTurn?.let { (code, message) ->
            state.failTurn = null
            frames += buildJsonObject { put("type", "error"); put("message", message); code?.let { put("error_code", it) } }
            return frames
        }

        val lower = text.lowercase()
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val seen = "The user wrote ${words.size} words" + (if (images.isNotEmpty()) " and sent ${images.size} photos." else ".")
        for (piece in pieces(seen)) frames += frame("reasoning") { put("content", piece) }
        frames += toolStep("count_words", words.size.toString())

        val reply = "Echo: $text" + if (images.isNotEmpty()) " (${images.size} photos received)" else ""
        for (piece in pieces(reply)) frames += frame("token") { put("content", piece) }

        val n = state.next()
        // Words, not parts of a path or link the user pasted (`files/...`).
        val said = words.filter { '/' !in it }.map { word -> word.lowercase().trim { !it.isLetterOrDigit() } }
        if (listOf("file", "attachment", "document").any { it in said }) {
            frames += attachment(bot, WorkspaceFile("files/echo-$n.txt", "text/plain", text.encodeToByteArray(), Instant.now()))
        }
        if (listOf("image", "picture").any { it in said }) {
            frames += attachment(bot, WorkspaceFile("images/echo-$n.png", "image/png", png(text.hashCode() and 0xffffff), Instant.now()))
        }
        if (listOf("every", "remind", "schedule").any { it in lower }) {
            val schedule = Regex("(?i)every\\s+\\S+").find(text)?.value ?: "once"
            bot.jobs["job-$n"] = Job("job-$n", text.trim().take(60), schedule)
        }
        if (cloud && listOf("computer", "browser").any { it in lower }) {
            bot.computer.apply {
                if (state == "none") since = System.currentTimeMillis() / 1000
                state = "running"; window = text.trim().take(60)
            }
        }

        val device = deviceTools.firstOrNull { Completions.named(text, it) }
        val request = when {
            device != null ->
                hitl(device, Completions.arguments(deviceParameters[device], text), "Run $device on the phone.", listOf("respond", "reject"))
            "question" in lower || "ask me" in lower -> {
                val options = words.map { it.trim(',', '.', '?', '!') }.filter { it.isNotEmpty() }.distinct().take(3)
                hitl("ask_user_question", buildJsonObject {
                    putJsonArray("questions") {
                        addJsonObject {
                            put("question", "Which word of \"${text.trim()}\" matters most?")
                            put("header", "Choice")
                            putJsonArray("options") { for (option in options) addJsonObject { put("label", option) } }
                            put("multi_select", false)
                        }
                    }
                }, "Ask the user.", listOf("respond", "reject"))
            }
            listOf("approve", "approval", "permission").any { it in lower } ->
                hitl("run_command", buildJsonObject { put("command", "echo ${text.trim()}") }, "Run a command.", listOf("approve", "reject"))
            else -> null
        }
        if (request != null) frames += frame("hitl_required") { put("request", request) }
        frames += frame("turn.ended") { put("failed", false) }
        state.usage += Usage(account, bot.id, bot.name, model ?: state.selectedModel ?: "default", (text.length + reply.length) / 4L + 1)
        return frames
    }

    /** The frames of a resumed run: one answer for each decision, in the order of the actions. */
    private fun resume(account: Account, bot: Bot, thread: Conversation, pending: JsonObject, decisions: List<JsonObject>): List<JsonObject> {
        thread.reply = Row("assistant").also { thread.rows += it }
        thread.lastActive = Instant.now()
        val frames = mutableListOf<JsonObject>()
        val lines = pending.a("action_requests")!!.objects().mapIndexed { i, action ->
            val name = action.s("name").orEmpty()
            val decision = decisions.getOrNull(i)
            val message = decision?.s("message")
            when (decision?.s("type")) {
                "approve" -> {
                    val command = action.o("args")?.s("command").orEmpty()
                    frames += toolStep(name, command.removePrefix("echo "))
                    "Ran $name: $command"
                }
                "respond" -> if (name == "ask_user_question") "You answered: $message" else "$name returned: $message"
                else -> "Declined $name" + (message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ".")
            }
        }
        for (piece in pieces(lines.joinToString("\n"))) frames += frame("token") { put("content", piece) }
        frames += frame("turn.ended") { put("failed", false) }
        frames += frame("done") { }
        state.usage += Usage(account, bot.id, bot.name, state.selectedModel ?: "default", lines.sumOf { it.length } / 4L + 1)
        return frames
    }

    private fun frame(type: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        buildJsonObject { put("type", type); fill() }

    private fun toolStep(name: String, output: String): List<JsonObject> {
        val id = "call-${state.next()}"
        return listOf(
            frame("tool_call_chunk") { put("id", id); put("tool_call_id", id); put("name", name) },
            frame("tool_result") {
                putJsonArray("messages") {
                    addJsonObject { put("tool_call_id", id); put("id", id); put("name", name); put("content", output) }
                }
            },
        )
    }

    private fun attachment(bot: Bot, file: WorkspaceFile): JsonObject {
        bot.files[file.path] = file
        return frame("attachment") {
            put("url", downloadPath(bot.id, file.path)); put("path", file.path)
            put("filename", file.path.substringAfterLast('/')); put("mime_type", file.mime)
        }
    }

    private fun hitl(name: String, args: JsonObject, description: String, allowed: List<String>): JsonObject = buildJsonObject {
        putJsonArray("action_requests") {
            addJsonObject { put("name", name); put("args", args); put("description", description) }
        }
        putJsonArray("review_configs") {
            addJsonObject { put("action_name", name); putJsonArray("allowed_decisions") { allowed.forEach { add(it) } } }
        }
        put("pending_id", "hitl-${state.next()}")
    }

    /** Keeps what a frame says in the thread's history, as it goes out. */
    @Synchronized
    private fun record(thread: Conversation, frame: JsonObject) {
        val reply = thread.reply ?: return
        thread.lastActive = Instant.now()
        when (frame.s("type")) {
            "token" -> reply.text.append(frame.s("content").orEmpty())
            "reasoning" -> reply.thinking.append(frame.s("content").orEmpty())
            "tool_call_chunk" -> reply.tools += frame.s("id").orEmpty() to frame.s("name").orEmpty()
            "attachment" -> thread.rows += Row("tool").apply {
                files = listOf(buildJsonObject {
                    put("type", if (frame.s("mime_type")?.startsWith("image/") == true) "image" else "file")
                    put("path", frame.s("path")); put("filename", frame.s("filename")); put("media_type", frame.s("mime_type"))
                })
            }
            "hitl_required" -> thread.pending = frame.o("request")
            "error" -> reply.apply { failed = true; errorCode = frame.s("error_code"); if (text.isEmpty()) text.append(frame.s("message")) }
        }
    }

    /** A turn as server-sent events; [tagged] frames carry the thread id, [announce] names a new thread first. */
    private fun stream(bot: Bot, thread: Conversation, frames: List<JsonObject>, tagged: Boolean, announce: Boolean): MockResponse {
        val sent = (if (announce) listOf(frame("thread") { put("thread_id", thread.id) }) else emptyList()) +
            frames.map { if (tagged) withThread(it, thread.id) else it }
        return sse(sent.map { it.toString() }, delayMs, mapOf("X-Thread-Id" to thread.id), sent = { i -> record(thread, sent[i]) })
    }

    private fun withThread(frame: JsonObject, threadId: String) = JsonObject(frame + ("thread_id" to JsonPrimitive(threadId)))

    /** The chat WebSocket: `user_turn` starts a turn, `cancel` stops it, `ping` is let be. */
    private fun socket(request: RecordedRequest, botId: String): MockResponse {
        val (account, bot) = synchronized(this) {
            val account = state.tokens[request.query("token")] ?: return json(401, errorBody("UNAUTHORIZED", "Sign in again."))
            account to (state.bots[botId] ?: return json(404, errorBody("NOT_FOUND", "No such bot.")))
        }
        val cancelled = HashMap<String, AtomicBoolean>()
        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = runCatching { StandInJson.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return
                val threadId = message.s("thread_id") ?: return
                when (message.s("type")) {
                    "cancel" -> synchronized(cancelled) { cancelled[threadId]?.set(true) }
                    "user_turn" -> {
                        val stop = AtomicBoolean(false)
                        synchronized(cancelled) { cancelled[threadId] = stop }
                        var drop = false
                        val (thread, frames) = synchronized(this@BotServer) {
                            drop = state.dropTurn.also { state.dropTurn = false }
                            val thread = bot.threads.getOrPut(threadId) { Conversation(threadId) }
                            val content = message.a("messages")?.objects()?.firstOrNull()
                            val text = message.s("text") ?: content?.let(::contentText).orEmpty()
                            thread to turn(account, bot, thread, text, content?.let(::contentImages).orEmpty(),
                                strings(message.a("device_tools")), message.s("model"))
                        }
                        workers.execute {
                            for (frame in frames) {
                                if (stop.get()) break
                                Thread.sleep(delayMs)
                                if (stop.get()) break
                                val tagged = withThread(frame, threadId)
                                if (!webSocket.send(tagged.toString())) return@execute
                                record(thread, tagged)
                                // Drops the connection without a close frame.
                                if (drop) return@execute (webSocket as RealWebSocket).failWebSocket(IOException("dropped"), null)
                            }
                            if (stop.get()) webSocket.send(withThread(frame("turn.ended") { put("failed", false); put("cancelled", true) }, threadId).toString())
                        }
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(cancelled) { cancelled.values.forEach { it.set(true) } }
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(cancelled) { cancelled.values.forEach { it.set(true) } }
            }
        }
        return MockResponse.Builder().webSocketUpgrade(listener).build()
    }

    private fun contentText(message: JsonObject): String = when (val content = message["content"]) {
        is JsonPrimitive -> content.content
        is JsonArray -> content.objects().filter { it.s("type") == "text" }.joinToString("\n") { it.s("text").orEmpty() }
        else -> ""
    }

    private fun contentImages(message: JsonObject): List<String> =
        (message["content"] as? JsonArray)?.objects().orEmpty()
            .filter { it.s("type") == "image" }.mapNotNull { it.o("source")?.s("url") }

    private fun strings(array: JsonArray?): List<String> = array.orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }

    // ---- cloud computer -------------------------------------------------------------------------

    private fun computer(request: RecordedRequest, method: String, bot: Bot, body: JsonObject, match: (Array<out String>) -> Boolean): MockResponse {
        fun at(vararg pattern: String) = match(pattern)
        val computer = bot.computer
        fun status() = ok(buildJsonObject {
            put("state", computer.state)
            if (computer.state != "none") put("running_since", computer.since)
            put("takeover", computer.takeover); put("busy", false)
            if (computer.state == "running") put("activity", "screenshot")
        })
        fun off() = json(409, errorBody("BOT_COMPUTER_OFF", "The computer is off."))
        return when {
            method == "GET" && at("api", "octop-bot", "computers", "*") -> status()
            method == "POST" && at("api", "octop-bot", "computers", "*", "pause") -> {
                if (computer.state == "none") return off()
                computer.state = "paused"; computer.takeover = false
                status()
            }
            method == "POST" && at("api", "octop-bot", "computers", "*", "takeover") -> {
                if (computer.state != "running") return off()
                computer.takeover = body.b("active") == true
                status()
            }
            method == "GET" && at("api", "octop-bot", "computers", "*", "glance") -> {
                if (computer.state != "running") return json(404, errorBody("NOT_FOUND", "Nothing on the screen."))
                ok(buildJsonObject {
                    put("window", computer.window)
                    put("thumbnail", Base64.getEncoder().encodeToString(png(computer.window.hashCode() and 0xffffff, 32)))
                })
            }
            method == "POST" && at("api", "octop-bot", "computers", "*", "screen") -> {
                if (computer.state == "none") return off()
                val ticket = UUID.randomUUID().toString().replace("-", "")
                ok(buildJsonObject {
                    put("ws_path", "/api/octop-bot/computers/${enc(bot.id)}/screen/ws?ticket=$ticket")
                    put("session", "s-${state.next()}")
                })
            }
            else -> json(404, errorBody("NOT_FOUND", "Unknown path ${request.target}."))
        }
    }

    // ---- groups ---------------------------------------------------------------------------------

    private fun groups(): JsonArray = buildJsonArray {
        for (group in state.groups.values) addJsonObject {
            put("group_id", group.id); put("name", group.name); put("admin_id", group.adminId)
            putJsonArray("member_ids") { group.memberIds.forEach { add(it) } }
        }
    }

    private fun groupRoute(request: RecordedRequest, method: String, rest: List<String>, group: Group, body: JsonObject, account: Account): MockResponse {
        return when {
            method == "GET" && rest == listOf("messages") -> {
                val after = request.query("after_id")?.toLongOrNull() ?: 0L
                ok(buildJsonArray {
                    for (message in group.messages.filter { it.id > after }) addJsonObject {
                        put("message_id", message.id); put("role", message.role); message.agentId?.let { put("agent_id", it) }
                        put("text", message.text); put("created_at", message.createdAt); message.requestId?.let { put("request_id", it) }
                    }
                })
            }
            method == "POST" && rest == listOf("messages") -> {
                val text = body.s("text")?.trim().orEmpty()
                val requestId = body.s("request_id")
                if (text.isEmpty()) return json(400, errorBody("BAD_REQUEST", "Nothing to post."))
                // A post sent again (a retry) is kept once.
                if (requestId == null || group.messages.none { it.requestId == requestId && it.role == "user" }) {
                    group.messages += GroupMessage(state.next(), "user", null, text, requestId)
                    val mentioned = strings(body.a("mention_ids")).filter { it in group.memberIds }.distinct()
                    answerInGroup(account, group, mentioned.ifEmpty { listOf(group.adminId) }, text, requestId)
                }
                ok(buildJsonObject { put("request_id", requestId) })
            }
            method == "GET" && rest == listOf("drafts") -> ok(buildJsonArray {
                for ((agent, draft) in group.drafts) addJsonObject { put("agent_id", agent); put("text", draft) }
            })
            method == "GET" && rest == listOf("memory") -> {
                val names = group.memberIds.map { state.bots[it]?.name ?: it }
                val posts = group.messages.filter { it.role == "user" }
                ok(buildJsonObject {
                    put("text", "Members: ${names.joinToString(", ")}. Posts: ${posts.size}." +
                        (posts.lastOrNull()?.let { " Last post: ${it.text}" } ?: ""))
                })
            }
            method == "GET" && rest == listOf("goal") -> {
                val first = group.messages.firstOrNull { it.role == "user" }
                ok(if (first == null) JsonObject(emptyMap()) else buildJsonObject {
                    put("title", first.text.take(80))
                    put("status", if (group.messages.any { it.role == "assistant" }) "active" else "draft")
                })
            }
            else -> json(404, errorBody("NOT_FOUND", "Unknown path ${request.target}."))
        }
    }

    /** The [responders] answer one after another, their drafts growing word by word. */
    private fun answerInGroup(account: Account, group: Group, responders: List<String>, text: String, requestId: String?) {
        workers.execute {
            for (agent in responders) {
                for (piece in pieces("Echo: $text")) {
                    Thread.sleep(delayMs)
                    synchronized(this) { group.drafts[agent] = group.drafts[agent].orEmpty() + piece }
                }
                synchronized(this) {
                    group.messages += GroupMessage(state.next(), "assistant", agent, group.drafts.remove(agent).orEmpty(), requestId)
                    state.bots[agent]?.let { state.usage += Usage(account, it.id, it.name, state.selectedModel ?: "default", text.length / 4L + 1) }
                }
            }
        }
    }

    // ---- usage and model keys -------------------------------------------------------------------

    /** The calls of [account] within [window] (`last_30d`: the last 30 days), by model or by bot. */
    private fun usage(account: Account, window: String?, granularity: String?): MockResponse {
        val byModel = granularity == "by_model"
        val days = window?.let { Regex("""last_(\d+)d""").matchEntire(it) }?.groupValues?.get(1)?.toLong()
        val since = days?.let { Instant.now().minus(it, ChronoUnit.DAYS) } ?: Instant.MIN
        val calls = state.usage.filter { it.account === account && it.at > since }
        val buckets = calls.groupBy { if (byModel) it.model else it.botId }
        return ok(buildJsonObject {
            put("total_tokens", calls.sumOf { it.tokens }); put("model_calls", calls.size)
            putJsonArray("buckets") {
                for ((key, rows) in buckets) addJsonObject {
                    put("key", key); put("label", if (byModel) key else rows.first().botName); put("total_tokens", rows.sumOf { it.tokens })
                }
            }
        })
    }

    private val vendorModels = listOf("stand-in-chat", "stand-in-vision")

    private fun keyRow(key: Key): JsonObject = buildJsonObject {
        put("id", key.id); put("vendor", key.vendor); put("name", key.name); put("base_url", key.baseUrl); put("key_hint", key.hint)
        putJsonArray("models") { for (model in vendorModels) addJsonObject { put("id", model); put("name", model) } }
    }

    private fun keyList(): JsonObject = buildJsonObject {
        putJsonArray("keys") { for (key in state.keys.values) add(keyRow(key)) }
        put("in_use", state.inUse); put("selected_model", state.selectedModel)
    }

    private fun keys(method: String, rest: List<String>, body: JsonObject): MockResponse {
        return when {
            method == "GET" && rest == listOf("vendors") -> ok(buildJsonObject {
                putJsonArray("vendors") {
                    addJsonObject {
                        put("id", "stand-in"); put("name", "Stand-in vendor"); put("vendor", "stand-in")
                        put("base_url", vendorBase()); put("api_key_prefix", "sk-")
                        putJsonArray("models") { for (model in vendorModels) addJsonObject { put("id", model); put("name", model) } }
                    }
                }
                put("custom_allowed", true)
            })
            method == "GET" && rest.isEmpty() -> ok(keyList())
            method == "POST" && rest.isEmpty() -> {
                val secret = body.s("api_key")?.trim().orEmpty()
                val vendor = body.s("vendor").orEmpty()
                when {
                    vendor != "stand-in" && vendor != "custom" -> json(400, errorBody("UNKNOWN_VENDOR", "Unknown vendor $vendor."))
                    vendor == "custom" && body.s("base_url").isNullOrBlank() -> json(400, errorBody("BAD_URL", "A custom key needs a base URL."))
                    !ModelServer.keyAccepted(secret) -> json(400, errorBody("INVALID_KEY", "The vendor rejected this key."))
                    else -> {
                        val id = "key-${state.next()}"
                        val key = Key(id, vendor, body.s("name")?.takeIf { it.isNotBlank() } ?: if (vendor == "custom") "Custom" else "Stand-in vendor",
                            body.s("base_url") ?: vendorBase(), if (secret.length > 8) "****" + secret.takeLast(4) else "****")
                        state.keys[id] = key
                        ok(keyRow(key))
                    }
                }
            }
            method == "DELETE" && rest == listOf("in-use") -> {
                state.inUse = null; state.selectedModel = null
                ok(keyList())
            }
            method == "DELETE" && rest.size == 1 -> {
                state.keys.remove(rest[0]) ?: return json(404, errorBody("NOT_FOUND", "No such key."))
                if (state.inUse == rest[0]) { state.inUse = null; state.selectedModel = null }
                ok()
            }
            method == "PUT" && rest.size == 2 && rest[1] == "model" -> {
                if (rest[0] !in state.keys) return json(404, errorBody("NOT_FOUND", "No such key."))
                state.inUse = rest[0]; state.selectedModel = body.s("model_id")
                ok(keyList())
            }
            else -> json(404, errorBody("NOT_FOUND", "Unknown model-keys call."))
        }
    }
}
