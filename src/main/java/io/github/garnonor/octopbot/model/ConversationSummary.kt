package io.github.garnonor.octopbot.model

/** A conversation row. */
data class ConversationSummary(
    val id: String,
    val title: String,
    val updatedAt: Long?,
    val botId: String?,
)
