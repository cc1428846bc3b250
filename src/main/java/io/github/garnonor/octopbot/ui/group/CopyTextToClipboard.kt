package io.github.garnonor.octopbot.ui.group

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import io.github.garnonor.octopbot.app.AppViewModel

/** Copies the text to the clipboard and notifies with the given message. */
suspend fun copyTextToClipboard(
  clipboard: Clipboard,
  text: String,
  model: AppViewModel,
  copied: String,
) {
  clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Octop Bot", text)))
  // Runs only after setClipEntry returns, so a thrown failure skips the notice.
  model.notice(copied)
}
