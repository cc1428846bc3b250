package io.github.garnonor.octopbot.model

import kotlinx.serialization.Serializable

/** A summary of a group: its id, name, optional admin and member ids. */
@Serializable
data class GroupSummary(
    val id: String,
    val name: String,
    val adminId: String?,
    val memberIds: List<String>
)
