package io.github.garnonor.octopbot.model

/** A dispatch draft: the target agent and the text. */
data class GroupDraft(val agentId: String, val text: String)
