/*
 * Requests deletion of the credit account; on success it clears custom bots and signs out with a
 * confirmation message.
 */
package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.net.CreditAccount

internal class DeleteAccountJob(
    private val account: CreditAccount,
    private val model: AppViewModel,
) {
    suspend fun run() {
        runCatching { account.requestDeletion() }
            .onSuccess {
                model.store.setCustomBots(emptyList())
                model.signOut(model.resources.getString(R.string.settings_delete_account_done))
            }
            .onFailure { model.notice(describe(model.resources, it)) }
    }
}
