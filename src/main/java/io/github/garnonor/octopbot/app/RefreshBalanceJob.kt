package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.net.CreditAccount

internal class RefreshBalanceJob(
    private val model: AppViewModel,
    private val account: CreditAccount,
) {
    suspend fun run() {
        // Delegates entirely to loadBalance and adds no error handling of its own.
        model.loadBalance(account)
    }
}
