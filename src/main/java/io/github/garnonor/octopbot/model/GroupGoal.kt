package io.github.garnonor.octopbot.model

/** 群聊目标：标题与状态 */
data class GroupGoal(val title: String, val status: String)
