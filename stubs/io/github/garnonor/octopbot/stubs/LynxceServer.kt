package io.github.garnonor.octopbot.stubs

import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

/**
 * Stands in for the Lynxce account API, `https://api.lynxce.cn` (net/LynxceBackend.kt,
 * net/LynxceProtocol.kt): password and one-time-code sign-in, token refresh and sign-out, the
 * account's synced chat sessions, the model list and model proxy (`/api/proxy/v1/chat/completions`,
 * answered by [Completions]), speech recognition and synthesis, and billing.
 *
 * Every answer is the envelope `{"code":0,"message":"ok","data":…}`; a missing or unknown access
 * token answers HTTP 401, which the app meets with one refresh (`/api/auth/refresh`) and then a
 * sign-out. Billing answers as for an unpaid account: no credits remaining, and a recharge gives
 * the checkout link of the recharge portal (paying there is outside this stand-in, so the balance
 * stays 0).
 *
 * An unknown account signs up on its first password sign-in (with that password); a known one must
 * give its password. A requested code is kept per phone or e-mail address ([codeFor]); a code
 * sign-in with another code answers 401.
 */
class LynxceServer {
    private val host = StandInHost("lynxce", ::handle)

    val port: Int get() = host.port
    val origin: String get() = host.origin

    /** Pause between streamed chunks of the model proxy, and before a recognized speech's text. */
    @Volatile
    var delayMs = 30L

    private class Account(val id: Long, val account: String, var password: String?, val displayName: String) {
        val sessions = LinkedHashMap<String, Session>()
        var deletionRequested = false
    }

    private class Session(val id: String) {
        var title = ""
        var updatedAt: Instant = Instant.now()
        val items = mutableListOf<JsonObject>()
    }

    private inner class State {
        val ids = AtomicLong(1000)
        val accounts = LinkedHashMap<String, Account>()
        val codes = HashMap<String, String>()
        val access = HashMap<String, Account>()
        val refresh = HashMap<String, Account>()
    }

    private var state = State()
    private val random = SecureRandom()

    fun start(port: Int = 0) = host.start(port)

    /** Forgets every account, code, token and session. */
    @Synchronized
    fun reset() {
        state = State()
        delayMs = 30L
    }

    /** Adds an account with a password (so a wrong password can be tried). */
    @Synchronized
    fun addAccount(account: String, password: String) {
        accountFor(account).password = password
    }

    /** The last code sent to a phone or e-mail address (what the user would read there). */
    @Synchronized
    fun codeFor(target: String): String? = state.codes[target.trim()]

    /** Makes every access token stale (a refresh still works). */
    @Synchronized
    fun expireAccessTokens() = state.access.clear()

    /** Makes every access and refresh token stale: the app's next call ends in a sign-out. */
    @Synchronized
    fun expireAllTokens() {
        state.access.clear(); state.refresh.clear()
    }

    /** The accounts whose deletion was requested. */
    @Synchronized
    fun deletionRequested(): List<String> = state.accounts.values.filter { it.deletionRequested }.map { it.account }

    private fun accountFor(account: String): Account = state.accounts.getOrPut(account.trim()) {
        Account(state.ids.incrementAndGet(), account.trim(), null, account.trim().substringBefore('@'))
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.segments().joinToString("/", prefix = "/")
        val body = request.json()
        if (request.method == "POST" && path == "/api/proxy/v1/chat/completions") {
            synchronized(this) { state.access[request.bearer()] }
                ?: return json(401, errorBody("UNAUTHORIZED", "Sign in again."))
            val messages = body.a("messages")
            if (messages.isNullOrEmpty()) return json(400, errorBody("BAD_REQUEST", "'messages' is required."))
            return sse(Completions.chunks(body, body.s("model") ?: "auto"), delayMs)
        }
        return synchronized(this) { route(request, path, body) }
    }

    private fun route(request: RecordedRequest, path: String, body: JsonObject): MockResponse {
        when (request.method to path) {
            "POST" to "/api/auth/password-login" -> {
                val name = body.s("account")?.trim().orEmpty()
                val password = body.s("password").orEmpty()
                if (name.isEmpty() || password.isEmpty()) return failure(400, 40001, "Enter the account and password.")
                val account = accountFor(name)
                if (account.password == null) account.password = password
                if (account.password != password) return failure(400, 40002, "Wrong account or password.")
                return data(grant(account))
            }
            "POST" to "/api/auth/phone-code", "POST" to "/api/auth/email-code" -> {
                val target = (body.s("phone") ?: body.s("email"))?.trim().orEmpty()
                if (target.isEmpty()) return failure(400, 40001, "Enter a phone number or e-mail address.")
                val code = (random.nextInt(900_000) + 100_000).toString()
                state.codes[target] = code
                println("[lynxce stand-in] code for $target: $code")
                return data(JsonNull)
            }
            "POST" to "/api/auth/phone-login", "POST" to "/api/auth/email-login" -> {
                val target = (body.s("phone") ?: body.s("email"))?.trim().orEmpty()
                if (target.isEmpty() || state.codes[target] == null || state.codes[target] != body.s("code")) {
                    return failure(401, 40101, "The code is wrong or has expired.")
                }
                state.codes.remove(target)
                return data(grant(accountFor(target)))
            }
            "POST" to "/api/auth/refresh" -> {
                val account = state.refresh.remove(body.s("refreshToken"))
                    ?: return failure(401, 40102, "Sign in again.")
                return data(grant(account))
            }
        }
        val account = state.access[request.bearer()] ?: return failure(401, 401, "Sign in again.")
        val segments = path.split('/')
        return when {
            request.method == "POST" && path == "/api/auth/logout" -> {
                state.access.values.removeAll { it === account }
                state.refresh.values.removeAll { it === account }
                data(JsonNull)
            }
            request.method == "GET" && path == "/api/user/web-chat-sessions" -> {
                val limit = request.query("limit")?.toIntOrNull() ?: 50
                data(buildJsonObject {
                    putJsonArray("items") {
                        for (session in account.sessions.values.sortedByDescending { it.updatedAt }.take(limit)) addJsonObject {
                            put("id", session.id); put("title", session.title); put("updatedAt", session.updatedAt.toString())
                        }
                    }
                })
            }
            path.startsWith("/api/user/web-chat-sessions/") -> {
                val id = segments[4]
                when {
                    request.method == "GET" && segments.size == 5 -> {
                        val session = account.sessions[id] ?: return failure(404, 40401, "No such session.")
                        data(buildJsonObject { put("items", JsonArray(session.items.toList())) })
                    }
                    request.method == "DELETE" && segments.size == 5 -> {
                        account.sessions.remove(id)
                        data(JsonNull)
                    }
                    request.method == "POST" && segments.size == 6 && segments[5] == "items" -> {
                        val session = account.sessions.getOrPut(id) { Session(id) }
                        session.title = body.s("title") ?: session.title
                        session.items += body.a("items")?.objects().orEmpty()
                        session.updatedAt = Instant.now()
                        data(JsonNull)
                    }
                    else -> failure(404, 40400, "Unknown path $path.")
                }
            }
            request.method == "GET" && path == "/api/models/available" -> data(buildJsonArray {
                addJsonObject { put("modelId", "tencent/stand-in-chat"); put("modelName", "Stand-in chat"); put("supportsImage", false) }
                addJsonObject { put("modelId", "tencent/stand-in-vision"); put("modelName", "Stand-in vision"); put("supportsImage", true) }
            })
            request.method == "POST" && path == "/api/asr/recognize" -> {
                val audio = request.form().firstOrNull { it.name == "file" }
                    ?: return failure(400, 40001, "No audio.")
                data(buildJsonObject { put("text", heard(audio.bytes)) }).newBuilder().headersDelay(delayMs, TimeUnit.MILLISECONDS).build()
            }
            request.method == "POST" && path == "/api/tts/synthesize" -> {
                val text = body.s("text").orEmpty()
                if (text.isBlank()) return failure(400, 40001, "No text.")
                data(buildJsonObject { put("audioBase64", Base64.getEncoder().encodeToString(wav(text))) })
            }
            request.method == "GET" && path == "/api/user/quota" -> data(buildJsonObject {
                put("creditsRemaining", 0); put("plan", "free")
            })
            request.method == "POST" && path == "/api/billing/recharge/checkout-link" -> {
                val ticket = base64Url(12) + "." + base64Url(32)
                data(buildJsonObject {
                    put("url", "https://admin.lynxce.cn/recharge?token=$ticket")
                    put("token", ticket)
                    put("expiresAt", Instant.now().plus(15, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString())
                })
            }
            request.method == "POST" && path == "/api/user/account/deletion-request" -> {
                if (body.s("confirm") != "\u6ce8\u9500\u8d26\u53f7") return failure(400, 40003, "Confirm the deletion.")
                account.deletionRequested = true
                data(JsonNull)
            }
            else -> failure(404, 40400, "Unknown path $path.")
        }
    }

    /** A fresh access and refresh token for [account]. */
    private fun grant(account: Account): JsonObject {
        val access = "lx-at-" + UUID.randomUUID()
        val refresh = "lx-rt-" + UUID.randomUUID()
        state.access[access] = account
        state.refresh[refresh] = account
        return buildJsonObject {
            put("accessToken", access)
            put("refreshToken", refresh)
            putJsonObject("user") { put("id", account.id); put("displayName", account.displayName) }
        }
    }

    private fun base64Url(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun data(data: JsonElement): MockResponse = ok(buildJsonObject {
        put("code", 0); put("message", "ok"); put("data", data)
    })

    private fun failure(status: Int, code: Int, message: String): MockResponse = json(status, buildJsonObject {
        put("code", code); put("message", message); put("data", JsonNull)
    })
}
