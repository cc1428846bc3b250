package io.github.garnonor.octopbot.ui.home

import io.github.garnonor.octopbot.app.BalanceState

/** An account shown as a chip, with its balance. */
data class AccountChipState(
    val name: String,
    val balance: BalanceState,
)
