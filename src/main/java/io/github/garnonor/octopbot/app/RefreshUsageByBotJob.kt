package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.net.ServerProtocol

/** Fetches the usage summary grouped by bot, capturing any failure in the result. */
internal class RefreshUsageByBotJob(private val server: ServerBackend) {
    /**
     * Request failures come back in the Result and are never thrown to the caller.
     */
    suspend fun run(): Result<ServerProtocol.UsageSummary> = runCatching { server.usage("by_agent") }
}
