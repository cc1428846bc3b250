/*
 * Wraps a haptics handle, a coroutine scope, the clipboard, the view model and a notice string
 * into one callable that copies a message. Invoking it plays a tap right away, then launches the
 * clipboard write and notice on the scope, so the caller returns before the copy finishes.
 */
package io.github.garnonor.octopbot.ui.chat

import androidx.compose.ui.platform.Clipboard

import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.ui.common.Haptics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Usable wherever a plain (String) -> Unit callback is expected.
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

/** A light tap, then the text goes to the clipboard with the copied notice. */
internal fun copyMessage(
    haptics: Haptics,
    scope: CoroutineScope,
    clipboard: Clipboard,
    model: AppViewModel,
    copiedNotice: String,
    text: String,
) {
    haptics.tap()
    // setClipEntry suspends, so it runs in a coroutine on scope.
    scope.launch { copyToClipboard(clipboard, text, model, copiedNotice) }
}
