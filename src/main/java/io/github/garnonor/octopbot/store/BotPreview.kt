package io.github.garnonor.octopbot.store

import kotlinx.serialization.Serializable

/** Preview text of a message with its timestamp and read state. */
@Serializable
data class BotPreview(
    val text: String,
    val at: Long,
    val unread: Boolean = false,
)
