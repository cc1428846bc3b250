package io.github.garnonor.octopbot.model

/** A group chat's goal: its title and status. */
data class GroupGoal(val title: String, val status: String)
