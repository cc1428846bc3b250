package io.github.garnonor.octopbot.model

/**
 * A group chat message, compared by value; the agent who spoke is looked up by id.
 */
data class GroupMessage(
    val id: String,
    val role: String,
    /** The id of the agent who spoke, or null. */
    val agentId: String?,
    val text: String,
    val createdAt: Long,
    /** The id of the dispatch request it belongs to. */
    val requestId: String? = null,
)
