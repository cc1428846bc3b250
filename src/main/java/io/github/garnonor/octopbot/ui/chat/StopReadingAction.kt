package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.app.AppViewModel

/**
 * Zero-argument callback that forwards to model.stopReading().
 */
internal class StopReadingAction(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.stopReading()
}
