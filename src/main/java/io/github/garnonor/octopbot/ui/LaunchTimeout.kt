package io.github.garnonor.octopbot.ui

import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.app.AppViewModel
import kotlinx.coroutines.withTimeoutOrNull

internal class LaunchTimeout(
    private val model: AppViewModel,
    private val launched: MutableState<Boolean>,
) {
    suspend fun run() {
        // Wait up to 1.2 s for launch readiness, then finish the splash.
        withTimeoutOrNull(1_200L) {
            LaunchReadyWait(model).run()
        }
        // Reached after readiness or after 1,200 ms, whichever comes first.
        launched.value = true
    }
}
