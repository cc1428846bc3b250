package io.github.garnonor.octopbot.model

/**
 * True while any non-local bot is still preparing, so the bot list should be re-fetched.
 */
fun shouldPollBots(bots: List<BotProfile>): Boolean =
    bots.any { !it.isLocal && it.preparing }
