package io.github.garnonor.octopbot.app

/** How long a dismissed low-balance warning stays away. */
const val LOW_BALANCE_COOLDOWN_MS = 24L * 60 * 60 * 1000

/** Whether a warning dismissed at [dismissedAt] is still within its cooldown at [now]. */
fun lowBalanceIsDismissed(dismissedAt: Long?, now: Long): Boolean =
    dismissedAt != null && now - dismissedAt < LOW_BALANCE_COOLDOWN_MS

/** The low-balance warning. */
object LowBalance {
    /**
     * The credits to warn about: a low loaded [balance] of [wallet] whose warning is not
     * [dismissed]; null otherwise, also while no balance has loaded.
     */
    fun check(balance: BalanceState?, wallet: String?, dismissed: Map<String, Long>): Double? =
        balance?.let { LowBalanceCredits()(it, wallet, dismissed) }
}
