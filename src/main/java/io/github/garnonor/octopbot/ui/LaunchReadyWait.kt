/*
 * Suspends until the view model's launchReady flow first emits true, then returns true.
 */
package io.github.garnonor.octopbot.ui

import io.github.garnonor.octopbot.app.AppViewModel
import kotlinx.coroutines.flow.first

internal class LaunchReadyWait(
    private val model: AppViewModel,
) {
    suspend fun run(): Boolean {
        return model.launchReady.first { it }
    }
}
