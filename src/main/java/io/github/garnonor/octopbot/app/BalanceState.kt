package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.net.LynxceProtocol

/**
 * The state of the credit balance.
 */
sealed interface BalanceState {

    data object Loading : BalanceState

    data object Failed : BalanceState

    /**
     * Low is strict: exactly 1000.0 credits does not count as low.
     */
    data class Value(val credits: Double) : BalanceState {
        /** A balance below 1000 credits counts as low. */
        val low: Boolean
            get() = credits < LynxceProtocol.LOW_BALANCE
    }
}
