/*
 * Opens a library file from a click: it stores the file's path in a shared state, fetches the
 * bytes from the backend in a coroutine, then opens them. Any failure becomes a notice on the view
 * model.
 */
package io.github.garnonor.octopbot.ui.editor

import android.content.Context
import android.content.res.Resources

import androidx.compose.runtime.MutableState

import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.describe
import io.github.garnonor.octopbot.net.BotActivity
import io.github.garnonor.octopbot.net.ServerBackend

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fetches one library file and opens it. A failure while fetching or opening
 * is shown as a notice.
 */
internal class OpenFileAction(
    private val file: BotActivity.LibraryFile,
    private val scope: CoroutineScope,
    private val opening: MutableState<String?>,
    private val context: Context,
    private val backend: ServerBackend,
    private val model: AppViewModel,
    private val resources: Resources,
) {
    operator fun invoke() {
        // Set before launching, so observers see the path while the fetch is still running.
        opening.value = file.path
        scope.launch {
            runCatching {
                val bytes = backend.fileBytes(file.url)
                open(context, file, bytes)
            }.onFailure { model.notice(resources.describe(it)) }
            // Runs after success or failure alike, so the opening state is always cleared.
            opening.value = null
        }
    }
}
