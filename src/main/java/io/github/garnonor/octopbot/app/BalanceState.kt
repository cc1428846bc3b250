package io.github.garnonor.octopbot.app

/**
 * Состояние баланса кредитов.
 */
sealed interface BalanceState {

    data object Loading : BalanceState

    data object Failed : BalanceState

    /**
     * Low is strict: exactly 1000.0 credits does not count as low.
     */
    data class Value(val credits: Double) : BalanceState {
        /** Остаток ниже 1000 кредитов считается низким. */
        val low: Boolean
            get() = credits < 1000.0
    }
}
