/*
 * Holds bot profiles and group summaries together as one snapshot that kotlinx.serialization can
 * encode and decode.
 */
package io.github.garnonor.octopbot.store

import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.GroupSummary
import kotlinx.serialization.Serializable

@Serializable
data class DirectoryCache(val bots: List<BotProfile>, val groups: List<GroupSummary>)
