package io.github.garnonor.octopbot.ui

import io.github.garnonor.octopbot.app.AppViewModel

/**
 * LynxCE account connection: sign in with a username and password.
 */
internal class SignInLynxceAction(
    private val model: AppViewModel,
) {
    /**
     * Suspends for the sign-in and returns AppViewModel.signInLynxce's result.
     */
    suspend operator fun invoke(
        username: String,
        password: String,
    ) = model.signInLynxce(username, password)
}
