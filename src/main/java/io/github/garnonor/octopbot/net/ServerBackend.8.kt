package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Volatile, so a replaced session is seen by other threads without locking.
 */
class ServerBackend(
    @Volatile private var session: ServerSession,
    private val store: AppStore,
) : ChatBackend, CreditAccount {

    public companion object {
        /** Asks the server to send a Lynxce sign-in code to [target]. */
        public suspend fun requestLynxceCode(base: String, target: String) {
            val body = ServerProtocol.lynxceCodeBody(target, Http.isChinese())
            anonymous(base, "POST", "/api/auth/lynxce/code", body)
        }

        /** Trades the code (and the local password, when given) for a session. */
        public suspend fun signInWithLynxceCode(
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
        public suspend fun lynxceCloudAvailable(): Boolean =
            try {
                val call =
                    Http.client
                        .withReadTimeout(4)
                        .newCall(Http.request("https://bot.cloud-service.example/api/octop-bot/server-info").get().build())
                // use closes the response on every path, including the early false for a
                // non-success status.
                call.await().use { response ->
                    if (!response.isSuccessful) return@use false
                    // string() blocks, so the read runs on the IO dispatcher. A missing body
                    // becomes an empty string, and if that fails to parse, the catch below reports
                    // false.
                    val text = withContext(Dispatchers.IO) { response.body?.string().orEmpty() }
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
            // Without an access token no session is built or stored, and sign-in fails.
            val token = body.str("access_token") ?: throw ApiException.badResponse()
            val user = body.obj("user")
            val session =
                ServerSession(
                    baseUrl = base,
                    token = token,
                    displayName = user?.str("display_name").orEmpty().trim(),
                    cloud = body.bool("cloud") == true,
                )
            // The session is stored before the backend is returned, so both hold the same session.
            store.setServerSession(session)
            return ServerBackend(session, store)
        }

        /** A base URL and the sign-in mode it offers. */
        public class Probe(
            val base: String,
            val mode: SignInMode,
        )

        public sealed interface SignInMode {
            /** Lynxce account sign-in. */
            public data class Lynxce(
                val claimed: Boolean,
                val cloud: Boolean = false,
            ) : SignInMode

            /** Legacy sign-in. */
            public data object Legacy : SignInMode

            /** No supported sign-in. */
            public data object Unsupported : SignInMode
        }
    }
}
