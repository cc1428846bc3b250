package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.VoiceSupport
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.ServerSession
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.WebSocket
import java.util.concurrent.ConcurrentHashMap

/**
 * A chat backend and credit account that talks to one server, authenticating with the session's
 * bearer token.
 */
class ServerBackend(
    session: ServerSession,
    /** Persists the session when the server renews its access token. */
    private val store: AppStore,
) : ChatBackend, CreditAccount {

    companion object {
        const val SCREEN_SECONDS = 360L
    }

    override val accountName: String get() = ServerProtocol.personName(session.displayName)

    /** The server this talks to, and whether it is OpenOctop Cloud. */
    val baseUrl: String get() = session.baseUrl
    val isCloud: Boolean get() = session.cloud

    /**
     * Null until balance() has learned the wallet account.
     */
    override val walletKey: String? get() = walletAccount?.let { "cloud:$it" }

    override var definesBotsLocally: Boolean = false
        private set

    /** Group chats are always supported. */
    override val supportsGroups: Boolean = true

    override val connectionLabel: String
        get() = session.baseUrl.toHttpUrl().let { url ->
            // The bare host on the standard port, or 'host:port' once it is anything else.
            if (url.port == HttpUrl.defaultPort(url.scheme)) url.host else "${url.host}:${url.port}"
        }

    /** The current session; replaced when the server hands out a renewed access token. */
    @Volatile
    private var session: ServerSession = session

    // Background work such as persisting a renewed token. SupervisorJob keeps one failed job from
    // cancelling the others.
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val sockets = ConcurrentHashMap<String, WebSocket>()

    private var directory: List<BotProfile> = emptyList()

    @Volatile
    private var labelCache: Map<String, String>? = null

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
        // raw() throws.
        adoptRenewedToken(response)
        response
    }.build()

    private val slowClient = client.withReadTimeout(900L)

    override suspend fun registerPush(token: String) = super.registerPush(token)

    private fun adoptRenewedToken(response: Response) {
        // A missing or blank header keeps the current token.
        val renewed = response.header("X-Octop-Access-Token")?.takeIf { it.isNotBlank() } ?: return
        // An unchanged token causes no store write, so repeated headers don't trigger a persist on
        // every response.
        if (renewed == session.token) return
        session = session.copy(token = renewed)
        // Snapshot the session so the background write stores this token even if another renewal
        // replaces the session first.
        val stored = session
        background.launch { store.setServerSession(stored) }
    }

    private fun url(path: String, query: Map<String, String> = emptyMap()): String {
        val http = (session.baseUrl + path).toHttpUrl().newBuilder()
        // Query parameters are added in name order, so the same map always yields the same URL.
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
        val request = Http.request(url(path, query)).method(method, sent).build()
        client.newCall(request).await().use { response ->
            // Read the body on the IO dispatcher.
            val data = withContext(Dispatchers.IO) { response.rawBytes() }
            // The body is read before the status check so an error response's text reaches
            // ApiException.
            if (!response.isSuccessful) throw ApiException.fromBody(response.code, data.decodeToString())
            return data
        }
    }

    suspend fun call(method: String, path: String, body: JsonObject? = null): JsonElement =
        json(method, path, body = body?.let { Http.body(it) })

    /** The top-level value of [raw]'s body. */
    private suspend fun json(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        client: OkHttpClient = this.client,
    ): JsonElement = Http.parse(raw(method, path, query, body, client).decodeToString())

    // MARK: credits

    override suspend fun balance(): Double {
        // Only OpenOctop Cloud has a wallet, so other servers report a bad response.
        if (!isCloud) throw ApiException.badResponse()
        val wallet = json("GET", "/api/octop-bot/wallet", mapOf("source" to "cloud")).asObject()
        // Keeps the previously learned account when the response omits it.
        walletAccount = wallet?.str("account_id") ?: walletAccount
        return wallet?.double("credits") ?: throw ApiException.badResponse()
    }

    @Throws(ApiException::class, CheckoutRefused::class)
    override suspend fun checkoutUrl(scenario: CreditScenario?): String {
        if (!isCloud) throw CheckoutRefused()
        // The account is only known after a balance call, so fetch it once if needed; still
        // missing counts as a bad response.
        val account = walletAccount ?: run {
            balance() // learns the account
            walletAccount ?: throw ApiException.badResponse()
        }
        val response = json("POST", "/api/octop-bot/wallet/recharge",
            body = Http.body(ServerProtocol.rechargeBody(account, scenario?.need, scenario?.reason)))
        // A response without a checkout URL is treated as a refused checkout.
        return ServerProtocol.cloudCheckoutUrl(response) ?: throw CheckoutRefused()
    }
}
