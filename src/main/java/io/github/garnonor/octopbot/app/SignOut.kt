package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.net.ChatBackend
import io.github.garnonor.octopbot.net.ServerBackend

/**
 * Signs out and forgets the remembered account. With [reopen], the current
 * server is remembered and the entry screen shows [notice].
 */
suspend fun signOut(model: AppViewModel, backend: ChatBackend, reopen: Boolean, notice: String?) {
    backend.signOut()
    // Reached only if signOut returns without throwing.
    model.store.clearAccount()
    if (reopen) {
        // With reopen, the backend must be a ServerBackend or this cast throws. Stored after
        // clearAccount, which removes the last server, so the current server is remembered.
        model.store.setLastServer((backend as ServerBackend).baseUrl)
        // The entry screen reads the last server when it opens, so it opens only once that is stored.
        model._session.value = SessionState.SignedOut(notice, true)
    }
}
