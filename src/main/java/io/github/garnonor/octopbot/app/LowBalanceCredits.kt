package io.github.garnonor.octopbot.app

/** The credits of a low balance to warn about, for [LowBalance.check]. */
internal class LowBalanceCredits {
    operator fun invoke(
        balance: BalanceState,
        wallet: String?,
        dismissed: Map<String, Long>,
    ): Double? =
        (balance as? BalanceState.Value)
            ?.takeIf {
                // Gives credits only for a low Value with a non-null wallet whose dismissal isn't
                // current; otherwise null.
                it.low && wallet != null && !lowBalanceIsDismissed(dismissed[wallet], System.currentTimeMillis())
            }?.credits
}
