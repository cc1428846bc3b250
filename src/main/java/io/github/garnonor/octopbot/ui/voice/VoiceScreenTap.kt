package io.github.garnonor.octopbot.ui.voice

import androidx.activity.compose.ManagedActivityResultLauncher

import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.ChatSession
import io.github.garnonor.octopbot.net.ChatBackend

import kotlinx.coroutines.CoroutineScope

/** Callable reference to [tap], bound to the voice screen's state. */
internal class VoiceScreenTap(
  private val context: android.content.Context,
  private val permission: ManagedActivityResultLauncher<String, Boolean>,
  private val chat: ChatSession,
  private val model: AppViewModel,
  private val phase: androidx.compose.runtime.MutableState<VoicePhase>,
  private val scope: CoroutineScope,
  private val notice: androidx.compose.runtime.MutableState<String?>,
  private val backend: ChatBackend?,
  private val transcript: androidx.compose.runtime.MutableState<String>,
  private val resources: android.content.res.Resources,
  private val turn: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
) : () -> Unit {
  /**
   * Holds the state holders rather than their values, so each tap sees whatever they contain at
   * the moment of the call.
   */
  override fun invoke() { tap(context, permission, chat, model, phase, scope, notice, backend, transcript, resources, turn) }
}
