package io.github.garnonor.octopbot.model

/**
 * One human-in-the-loop blocker. [HitlAction.questions] is null for plain
 * approval actions.
 */
data class HitlRequest(val pendingId: String?, val actions: List<HitlAction>) {
    /**
     * True when there are actions and every one carries [HitlAction.questions]
     * (an agent asking the user, rather than requesting approval).
     */
    val isQuestion: Boolean get() = actions.isNotEmpty() && actions.all { it.questions != null }
}
