package io.github.garnonor.octopbot.ui

import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.net.LynxceProtocol

/** Completes the LynxCE sign-in with the given code. */
internal class SignInLynxceCodeAction(
    private val model: AppViewModel,
) {
    /**
     * The target and code go to the view model as given, including a null target.
     */
    suspend operator fun invoke(
        target: LynxceProtocol.Target?,
        code: String,
    ) = model.signInLynxceCode(target, code)
}
