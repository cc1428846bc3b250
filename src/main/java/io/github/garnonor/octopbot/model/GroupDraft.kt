package io.github.garnonor.octopbot.model

/** 派单草稿：目标 agent 与正文 */
data class GroupDraft(val agentId: String, val text: String)
