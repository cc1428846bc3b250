package io.github.garnonor.octopbot.net

/**
 * The paid-balance and hosted-checkout surface of a credit-bearing backend.
 */
interface CreditAccount {
    /** Live paid balance in credits. */
    suspend fun balance(): Double
    /**
     * Hosted-checkout URL for top-up or paid activation, optionally preselecting [scenario].
     */
    suspend fun checkoutUrl(scenario: CreditScenario? = null): String

    /** The key of the paid wallet; null while it is not known yet. */
    val walletKey: String?

    /** Requests deletion of the account. */
    suspend fun requestDeletion()
}
