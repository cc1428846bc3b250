package io.github.garnonor.octopbot.ui

import android.content.Context
import androidx.compose.ui.platform.UriHandler
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.AttachmentFiles
import io.github.garnonor.octopbot.net.ServerProtocol

/**
 * Handles link clicks: ordinary URLs go to the system handler, while a
 * workspace-file link is fetched through the view model and the file is
 * then opened with its MIME type.
 */
class WorkspaceUriHandler(
    private val system: UriHandler,
    private val model: AppViewModel,
    private val context: Context,
) : UriHandler {
    override fun openUri(uri: String) {
        if (!ServerProtocol.isWorkspaceDownload(uri)) {
            system.openUri(uri)
            // Returning here keeps ordinary links out of the view model's fetch path.
            return
        }
        // The callback opens the fetched file using the MIME type the view model supplies.
        model.openWorkspaceFile(uri) { file, mime ->
            AttachmentFiles.openWith(context, file, mime)
        }
    }
}
