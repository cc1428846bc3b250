/*
 * Puts text on the clipboard as a plain-text clip labelled "Octop Bot", then posts the copied
 * notice, which follows only after setClipEntry returns.
 */
package io.github.garnonor.octopbot.ui.chat

import android.content.ClipData

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import io.github.garnonor.octopbot.app.AppViewModel

internal suspend fun copyToClipboard(clipboard: Clipboard, text: String, model: AppViewModel, copied: String) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Octop Bot", text)))
    model.notice(copied)
}
