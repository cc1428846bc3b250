package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.net.ModelKeyStore

/**
 * Reloads the server-managed key list. Failure leaves the list untouched.
 */
suspend fun refreshServerKeys(store: ModelKeyStore, model: AppViewModel) {
    // Errors are swallowed here, so callers never see that a refresh failed or why.
    runCatching { store.list() }.onSuccess { model._serverKeys.value = it }
}
