package io.github.garnonor.octopbot.net

/**
 * A credit shortfall: what kind it is ([type]), the amount needed ([need]) and the spendable
 * [balance].
 */
data class CreditScenario(
    val type: String,
    val need: Double,
    val balance: Double,
) {
    /** `paused` counts as `computer`; every other type is its own reason. */
    val reason: String get() = if (type == "computer" || type == "paused") "computer" else type
}
