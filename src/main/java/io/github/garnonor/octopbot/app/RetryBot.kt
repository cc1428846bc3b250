package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.net.ServerBackend

/**
 * Retries starting a bot. Success refreshes the directory; errors surface
 * inline instead of escaping a button callback.
 */
suspend fun retryBot(backend: ServerBackend, profile: BotProfile, model: AppViewModel) {
    // The directory refreshes only after startBot returns; a thrown error skips it and sets the
    // message.
    runCatching { backend.startBot(profile) }
        .onSuccess { model.refreshDirectory() }
        .onFailure { model._directoryError.value = describe(model.resources, it) }
}
