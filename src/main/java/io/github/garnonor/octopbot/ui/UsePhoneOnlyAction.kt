package io.github.garnonor.octopbot.ui

import io.github.garnonor.octopbot.app.AppViewModel

/**
 * Phone-only fallback; delegates to [AppViewModel.usePhoneOnly].
 */
internal class UsePhoneOnlyAction(
    private val model: AppViewModel,
) {
    /**
     * Not suspending, unlike the LynxCE actions; returns the view model's result directly.
     */
    operator fun invoke() = model.usePhoneOnly()
}
