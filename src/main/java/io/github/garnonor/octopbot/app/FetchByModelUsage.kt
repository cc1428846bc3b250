package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.net.ServerProtocol

/** Per-model usage breakdown, wrapped in a Result so failures don't escape. */
suspend fun fetchByModelUsage(server: ServerBackend): Result<ServerProtocol.UsageSummary> =
    runCatching { server.usage("by_model") }
