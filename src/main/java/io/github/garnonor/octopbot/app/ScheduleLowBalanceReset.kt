package io.github.garnonor.octopbot.app

import kotlinx.coroutines.delay

/** Lets the banner re-arm itself once the cooldown lapses untouched. */
suspend fun scheduleLowBalanceReset(remaining: Long, model: AppViewModel, wallet: String, dismissedAt: Long) {
    // A zero or negative remaining returns at once, so the check runs immediately.
    delay(remaining)
    // Only clear the entry this timer created — a newer dismissal records a
    // different timestamp and owns its own timer.
    if (model.store.lowBalanceDismissed.value[wallet] == dismissedAt) {
        model.store.lowBalanceDismissed.value = model.store.lowBalanceDismissed.value - wallet
    }
}
