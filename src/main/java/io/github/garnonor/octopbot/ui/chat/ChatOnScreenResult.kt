package io.github.garnonor.octopbot.ui.chat

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import io.github.garnonor.octopbot.app.AppViewModel

class ChatOnScreenResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val model: AppViewModel,
    private val botId: String
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause and on dispose, and reports this botId's chat as off screen.
     */
    override fun runPauseOrOnDisposeEffect() {
        model.chatOnScreen(botId, false)
    }
}
