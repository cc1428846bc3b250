package io.github.garnonor.octopbot.model

import io.github.garnonor.octopbot.net.CreditScenario

/**
 * Sealed, so a `when` over a status must handle Streaming, Done and Failed.
 */
sealed interface MessageStatus {
    data object Streaming : MessageStatus
    data object Done : MessageStatus
    /**
     * Both flags default to false, and message may be null.
     */
    data class Failed(
        val message: String?,
        /** The failure was caused by running out of credits. */
        val credits: Boolean = false,
        /** The failure was caused by the daily message limit. */
        val dailyLimit: Boolean = false,
        val creditScenario: CreditScenario? = null,
    ) : MessageStatus
}
