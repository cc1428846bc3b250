package io.github.garnonor.octopbot.model

/** What to send back to the agent when resolving a [HitlRequest]. */
sealed interface HitlDecision {
    /** Approve the request. */
    data object Approve : HitlDecision

    /** Reject the request. */
    data class Reject(val message: String = REJECTED) : HitlDecision

    /** Answer a question request — [message] is the formatted reply text. */
    data class Respond(val message: String) : HitlDecision

    /**
     * Reject() with no argument carries REJECTED as its message.
     */
    companion object {
        /** Default rejection reason. */
        const val REJECTED = "Rejected by user"
    }
}
