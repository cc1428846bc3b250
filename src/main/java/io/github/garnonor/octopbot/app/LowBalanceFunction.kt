package io.github.garnonor.octopbot.app

internal class LowBalanceFunction {
    operator fun invoke(
        balance: BalanceState,
        userId: String?,
        dismissed: Map<String, Long>,
    ): Double? =
        (balance as? BalanceState.Value)
            ?.takeIf {
                // Gives credits only for a low Value with a non-null userId whose dismissal isn't
                // current; otherwise null.
                it.low && userId != null && !lowBalanceIsDismissed(dismissed[userId], System.currentTimeMillis())
            }?.credits
}
