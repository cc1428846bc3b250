package io.github.garnonor.octopbot.ui

import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.net.ServerBackend

/**
 * Function object that passes the chosen server backend on to the view model's useServer.
 */
private class UseServerReference(
    private val receiver: AppViewModel,
) : (ServerBackend) -> Unit {
    override fun invoke(p1: ServerBackend) {
        receiver.useServer(p1)
    }
}
