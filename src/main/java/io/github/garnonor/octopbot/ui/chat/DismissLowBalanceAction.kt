package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.app.AppViewModel

/**
 * Zero-argument callback that forwards to model.dismissLowBalance().
 */
internal class DismissLowBalanceAction(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.dismissLowBalance()
}
