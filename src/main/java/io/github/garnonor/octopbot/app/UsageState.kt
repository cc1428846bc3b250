package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.net.ServerProtocol

/** State of the usage tile: loading/failed flags plus the cost summaries grouped by bot and by model. */
data class UsageState(
    val loading: Boolean = true,
    val failed: Boolean = false,
    val byBot: ServerProtocol.UsageSummary? = null,
    val byModel: ServerProtocol.UsageSummary? = null,
)
