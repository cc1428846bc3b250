package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.net.ChatBackend

/**
 * Ready is the only state that carries a backend to chat through.
 */
sealed interface SessionState {
    data object Loading : SessionState
    data class Ready(val backend: ChatBackend) : SessionState

    /**
     * Not signed in, with an optional [notice] and whether the server should
     * be reopened ([reopenServer]).
     */
    data class SignedOut(
        val notice: String? = null,
        val reopenServer: Boolean = false,
    ) : SessionState
}
