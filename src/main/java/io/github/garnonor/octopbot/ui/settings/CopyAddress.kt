/*
 * Copies an address to the clipboard as plain text labelled "Octop Bot", then hands the copied
 * message to the model's notice.
 */
package io.github.garnonor.octopbot.ui.settings

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import io.github.garnonor.octopbot.app.AppViewModel

suspend fun copyAddress(clipboard: Clipboard, address: String, model: AppViewModel, copied: String) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Octop Bot", address)))
    // Reached only after setClipEntry returns without throwing.
    model.notice(copied)
}
