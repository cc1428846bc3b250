/*
 * Implements an account backend whose requests all go to LynxceProtocol.ORIGIN with a bearer
 * token, along with the sign-in flows that create it. Member methods go through the private call,
 * which refreshes the grant once through refreshed and retries when it sees an Unauthorized
 * ApiException. The companion's call does the plain HTTP round trip and passes the status and body
 * text to LynxceProtocol.unwrap. The mutable grant is shared state: refreshed replaces it under
 * refreshLock and persists it to AppStore, and signOut clears the stored copy after cancelling
 * work.
 */
package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.model.VoiceSupport
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.LocalBots
import io.github.garnonor.octopbot.store.LynxceGrant
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody

/**
 * A Lynxce account, with every call going to `api.lynxce.cn`.
 * Chat streaming comes from [PhoneChat]; this class owns the
 * authenticated call, its single-flight token refresh, and the sign-in flows.
 */
class LynxceBackend(
    private var grant: LynxceGrant,
    private val store: AppStore,
    localBots: LocalBots,
    phoneModels: PhoneModels,
) : PhoneChat(localBots, phoneModels), CreditAccount {
    /**
     * Returns the trimmed display name only when it is non-empty and differs from the account id.
     * For example, display name " 42 " with accountId "42" gives null.
     */
    override val accountName: String?
        get() = grant.displayName?.trim()?.takeIf { it.isNotEmpty() && it != grant.accountId }

    override val connectionLabel: String = "api.lynxce.cn"

    /** Single-flight: concurrency 1 on the refresh, then re-check the token. */
    private val refreshLock = Mutex()

    /** Run an authenticated call, refreshing the session and retrying once on 401. */
    private suspend fun call(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: () -> RequestBody? = { null },
    ): JsonElement {
        // body() is invoked separately for each attempt, so the retry sends a newly built
        // RequestBody rather than the first one.
        return try {
            Companion.call(method, path, grant.accessToken, query, body())
        } catch (e: ApiException) {
            // Only Unauthorized triggers a refresh; every other ApiException propagates unchanged.
            if (e.kind != ApiException.Kind.Unauthorized) throw e
            // Passes the token that just failed, so a refresh already done by another caller is
            // reused. The retry itself is not guarded, so a second 401 propagates.
            val fresh = refreshed(grant.accessToken)
            Companion.call(method, path, fresh.accessToken, query, body())
        }
    }

    /** Exchange the refresh token; every waiter receives the one new grant. */
    private suspend fun refreshed(stale: String): LynxceGrant = refreshLock.withLock {
        // A token that differs from stale means another waiter refreshed while this one waited for
        // the lock, so its grant is returned without a second exchange.
        if (grant.accessToken != stale) return@withLock grant
        val data = try {
            Companion.call(
                "POST",
                "/api/auth/refresh",
                null,
                emptyMap(),
                Http.body(LynxceProtocol.refreshBody(grant.refreshToken)),
            ).asObject()
        } catch (e: ApiException) {
            // Any ApiException from the refresh is mapped to Unauthorized 401, so callers treat it
            // as a lost session. Exceptions of other types pass through.
            throw ApiException(ApiException.Kind.Unauthorized, 401)
        }
        // A response without accessToken is also treated as a lost session.
        val access = data?.str("accessToken") ?: throw ApiException(ApiException.Kind.Unauthorized, 401)
        // If the server omits refreshToken, the previous one is kept.
        val updated = grant.copy(
            accessToken = access,
            refreshToken = data.str("refreshToken") ?: grant.refreshToken,
        )
        // The in-memory grant and the stored grant are both replaced while the lock is still held.
        grant = updated
        store.setLynxceGrant(updated)
        updated
    }

    /**
     * URLEncoder applies form encoding, so the id becomes a single path segment, with a space
     * encoded as "+".
     */
    private fun sessionPath(id: String): String =
        "/api/user/web-chat-sessions/" + URLEncoder.encode(id, "UTF-8")

    /** Lists the server-side sessions, matched to bots through the locally stored session map. */
    override suspend fun conversations(bot: BotProfile): List<ConversationSummary> {
        // Asks for at most 50 sessions.
        val list = call("GET", "/api/user/web-chat-sessions", mapOf("limit" to "50"))
        // store.sessionBots() maps session ids to bot ids. started fills this map and
        // deleteConversation prunes it.
        return LynxceProtocol.conversations(list, store.sessionBots(), bot.id, LocalBots.CHIEF_ID)
    }

    override suspend fun messages(conversation: ConversationSummary, bot: BotProfile): List<ChatMessage> =
        LynxceProtocol.messages(
            call("GET", sessionPath(conversation.id)),
        )

    override suspend fun deleteConversation(conversation: ConversationSummary, bot: BotProfile) {
        // The local mapping is removed only after the DELETE succeeds; if the DELETE throws, the
        // mapping stays.
        call("DELETE", sessionPath(conversation.id))
        store.updateSessionBots { it.remove(conversation.id) }
    }

    override suspend fun models(): List<ModelOption> =
        LynxceProtocol.models(call("GET", "/api/models/available"))

    override fun newSessionId(): String = LynxceProtocol.newSessionId()

    override suspend fun started(sessionId: String, bot: BotProfile, text: String) {
        // Records which bot owns the new session so conversations can match it later; text is not
        // used.
        store.updateSessionBots { it[sessionId] = bot.id }
    }

    /** With [renew], the session is refreshed before the request is built. */
    override suspend fun gatewayRequest(body: JsonObject, renew: Boolean): Request {
        // With renew, the current token is passed as stale, which forces an exchange unless
        // another caller just refreshed. No automatic 401 retry happens here.
        val current = if (renew) refreshed(grant.accessToken) else grant
        return Http.request(url("/api/proxy/v1/chat/completions"), headers(current.accessToken))
            .header("Accept", "text/event-stream")
            .post(Http.body(body))
            .build()
    }

    override fun finished(sessionId: String, user: String, startedAt: Long, answer: String, thinking: String, model: String?) {
        sync(sessionId, user, startedAt, answer, thinking, model)
    }

    /** Persist the exchange into the console's own history, best-effort. */
    private fun sync(sessionId: String, user: String, startedAt: Long, answer: String, thinking: String, model: String?) {
        // The sync timestamp is taken now, alongside the caller's startedAt.
        val body = LynxceProtocol.syncBody(
            user,
            startedAt,
            answer,
            thinking,
            model,
            System.currentTimeMillis(),
        )
        // Runs on the background scope, so finished returns at once. signOut cancels this scope,
        // which stops pending syncs.
        background.launch {
            // Failures are swallowed, including those from the retry after a refresh.
            runCatching {
                call("POST", sessionPath(sessionId) + "/items") {
                    Http.body(body)
                }
            }
        }
    }

    /**
     * Both voice capabilities are reported as available.
     */
    override suspend fun voiceSupport(): VoiceSupport = VoiceSupport(true, true)

    override suspend fun transcribe(audio: ByteArray): String {
        // Sends a multipart form with the language code chosen by Http.isChinese ("zh" or "en")
        // and the audio as an m4a file.
        val data = call(
            "POST",
            "/api/asr/recognize",
            body = {
                Http.form(
                    listOf(
                        FormPart.Field("langType", if (Http.isChinese()) "zh" else "en"),
                        FormPart.File("file", audio, "voice.m4a", "audio/mp4"),
                    ),
                )
            },
        )
        // A missing or non-string text yields an empty transcript rather than an error.
        return data.asObject()?.str("text").orEmpty()
    }

    override suspend fun speech(text: String): ByteArray {
        val data = call(
            "POST",
            "/api/tts/synthesize",
            body = { Http.body(LynxceProtocol.speechBody(text)) },
        )
        // A missing audioBase64 field is treated as a bad response.
        val encoded = data.asObject()?.str("audioBase64") ?: throw ApiException.badResponse()
        // Audio comes back base64-encoded inside the JSON, not as a stream.
        return Base64.getDecoder().decode(encoded)
    }

    /**
     * Scoped per account; for example, accountId "42" gives "lynxce:42".
     */
    override val walletKey: String
        get() = "lynxce:${grant.accountId}"

    /** The console reports remaining quota. */
    override suspend fun balance(): Double =
        LynxceProtocol.balance(call("GET", "/api/user/quota")) ?: throw ApiException.badResponse()

    /**
     * scenario is not used; the request body is an empty JSON object.
     */
    override suspend fun checkoutUrl(scenario: CreditScenario?): String {
        val data = call(
            "POST",
            "/api/billing/recharge/checkout-link",
            body = { Http.body(JsonObject(emptyMap())) },
        )
        // A response without a URL raises CheckoutRefused; otherwise the URL is passed through
        // boostTab.
        return LynxceProtocol.boostTab(LynxceProtocol.checkoutUrl(data) ?: throw CheckoutRefused())
    }

    override suspend fun requestDeletion() {
        call("POST", "/api/user/account/deletion-request", body = { Http.body(LynxceProtocol.deletionBody()) })
    }

    override suspend fun signOut() {
        // In-flight chat work is cancelled before the logout request.
        cancelAll()
        // Best-effort: the outcome is ignored.
        runCatching {
            // Uses Companion.call directly, so a 401 here does not trigger a refresh.
            Companion.call("POST", "/api/auth/logout", grant.accessToken, emptyMap(), Http.body(JsonObject(emptyMap())))
        }
        background.cancel()
        // The stored grant is cleared whether or not the logout succeeded.
        store.setLynxceGrant(null)
    }

    companion object {
        private fun headers(bearer: String?): Map<String, String> =
            LynxceProtocol.headers(bearer)

        /**
         * HttpUrl's builder encodes query parameters; toHttpUrl throws IllegalArgumentException if
         * ORIGIN plus path is not a valid URL.
         */
        private fun url(path: String, query: Map<String, String> = emptyMap()): String {
            val builder = "${LynxceProtocol.ORIGIN}$path".toHttpUrl().newBuilder()
            query.forEach { (k, v) -> builder.addQueryParameter(k, v) }
            return builder.build().toString()
        }

        private suspend fun call(
            method: String,
            path: String,
            bearer: String?,
            query: Map<String, String>,
            body: RequestBody?,
        ): JsonElement {
            val request = Http.request(url(path, query), headers(bearer))
                .method(method, body)
                .build()
            // use closes the response after reading. string() blocks, so it runs on
            // Dispatchers.IO, and unwrap decides from the status code whether to return data or
            // throw.
            return Http.client.newCall(request).await().use { response ->
                val text = withContext(Dispatchers.IO) { response.body.string() }
                LynxceProtocol.unwrap(response.code, text)
            }
        }

        /** Log in with an account and password. */
        suspend fun signIn(
            account: String,
            password: String,
            store: AppStore,
            localBots: LocalBots,
            phoneModels: PhoneModels,
        ): LynxceBackend {
            // Login requests carry no bearer.
            val data = call(
                "POST",
                "/api/auth/password-login",
                null,
                emptyMap(),
                Http.body(LynxceProtocol.loginBody(account, password)),
            )
            return enter(data, store, localBots, phoneModels)
        }

        /** Ask the server to send a verification code to the target. */
        suspend fun requestCode(target: LynxceProtocol.Target) {
            // The request body includes a language flag from Http.isChinese.
            val body = LynxceProtocol.codeRequestBody(target, Http.isChinese())
            call("POST", LynxceProtocol.codeRequestPath(target), null, emptyMap(), Http.body(body))
        }

        /** Sign in with a verification code sent to the target. */
        suspend fun signIn(
            target: LynxceProtocol.Target,
            code: String,
            store: AppStore,
            localBots: LocalBots,
            phoneModels: PhoneModels,
        ): LynxceBackend {
            // An invalid code throws IllegalArgumentException before any network call.
            require(LynxceProtocol.isValidCode(code))
            val body = LynxceProtocol.codeLoginBody(target, code)
            val data = call(
                "POST",
                LynxceProtocol.codeLoginPath(target),
                null,
                emptyMap(),
                Http.body(body),
            )
            return enter(data, store, localBots, phoneModels)
        }

        private suspend fun enter(
            data: JsonElement,
            store: AppStore,
            localBots: LocalBots,
            phoneModels: PhoneModels,
        ): LynxceBackend {
            // The grant is parsed from the login response and persisted before the backend is
            // built, so later launches can restore the session.
            val grant = LynxceProtocol.grant(data)
            store.setLynxceGrant(grant)
            return LynxceBackend(grant, store, localBots, phoneModels)
        }
    }
}
