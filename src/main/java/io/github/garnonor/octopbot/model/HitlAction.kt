package io.github.garnonor.octopbot.model

import kotlinx.serialization.json.JsonObject

/**
 * A pending Human-in-the-Loop request.
 *
 * [allowedDecisions] lists which decisions this request actually supports, so the UI only
 * offers valid actions.
 */
data class HitlAction(
    val name: String,
    val label: String,
    val description: String?,
    val details: List<Pair<String, String>>,
    /** Structured questions attached to this request, if any. */
    val questions: List<HitlQuestion>?,
    /** Decisions the backend accepts for this request.
     *  Null means every decision is allowed. */
    val allowedDecisions: Set<String>? = null,
    /** Raw args passed by the backend. */
    val args: JsonObject? = null
) {
    /**
     * A null set lets every decision through, but an empty set rejects all of them, so leave the
     * set null rather than empty when nothing is restricted.
     */
    fun allows(decision: String): Boolean = allowedDecisions?.contains(decision) ?: true
}
