package io.github.garnonor.octopbot.ui.chat

import androidx.compose.ui.platform.Clipboard

import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.ui.common.Haptics

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every copyMessage input as a field, so one instance can be passed on as a (String) -> Unit
 * callback.
 */
internal class CopyMessageAction(
    private val haptics: Haptics,
    private val scope: CoroutineScope,
    private val clipboard: Clipboard,
    private val model: AppViewModel,
    private val copiedNotice: String
) : (String) -> Unit {
    override fun invoke(text: String) = copyMessage(haptics, scope, clipboard, model, copiedNotice, text)
}
