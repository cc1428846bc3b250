package io.github.garnonor.octopbot.ui

import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.net.LynxceProtocol

/**
 * A null target is forwarded to the view model unchanged.
 */
internal class RequestLynxceCodeAction(
    private val model: AppViewModel,
) {
    /** Requests a LynxCE sign-in code for [target]. */
    suspend operator fun invoke(target: LynxceProtocol.Target?) = model.requestLynxceCode(target)
}
