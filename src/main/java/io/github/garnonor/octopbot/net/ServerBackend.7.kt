package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.store.AppStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.WebSocket

class ServerBackend private constructor(
    private val store: AppStore,
    private val background: CoroutineScope,
) : ChatBackend, CreditAccount {

    internal val sockets = ConcurrentHashMap<String, WebSocket>()

    override suspend fun signOut() {
        sockets.values.forEach { it.cancel() }
        background.cancel()
        store.setServerSession(null)
    }

    companion object {
        class Probe(
            val base: String,
            val mode: SignInMode,
        )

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
            val base = ServerProtocol.normalizeUrl(typed) ?: throw IllegalArgumentException(typed)
            return try {
                Probe(base, mode(base))
            } catch (error: ApiException) {
                // Retry over plain HTTP only when no scheme was typed and the network failed.
                if (error.kind != ApiException.Kind.Network || typed.contains("://")) {
                    throw error
                }
                val fallback = base.replaceFirst("https://", "http://")
                Probe(fallback, mode(fallback))
            }
        }

        private suspend fun mode(base: String): SignInMode {
            val setup = anonymous(base, "GET", "/api/setup/status")
            if (setup.bool("lynxce_login") != true) {
                return SignInMode.Unsupported
            }

            val status = runCatching {
                anonymous(base, "GET", "/api/auth/lynxce/status")
            }.getOrNull()
            if (status?.bool("cloud") == true) {
                return SignInMode.Lynxce(claimed = true, bridged = true)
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
                if (!localPassword.isNullOrEmpty()) {
                    put("local_password", localPassword)
                }
            }
            val response = anonymous(base, "POST", "/api/auth/lynxce/login", body)
            return finish(base, response, store)
        }

    }
}
