/*
 * Tears down the voice session when its composable leaves: clears the active voice bot, cancels
 * input and stops speech.
 */
package io.github.garnonor.octopbot.ui.voice

import androidx.compose.runtime.DisposableEffectResult

import io.github.garnonor.octopbot.app.AppViewModel

class VoiceScreenDisposeResult(
  private val model: AppViewModel,
) : DisposableEffectResult {
  override fun dispose() {
    model.voiceBotId = null
    model.voiceInput.cancel()
    model.speaker.stop()
  }
}
