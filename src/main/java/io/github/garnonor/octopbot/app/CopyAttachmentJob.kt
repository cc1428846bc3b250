/*
 * Copies a local attachment file to a chosen Uri off the main thread, then shows a success or
 * failure notice through the view model.
 */
package io.github.garnonor.octopbot.app

import android.net.Uri

import java.io.File

import io.github.garnonor.octopbot.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CopyAttachmentJob(
    private val model: AppViewModel,
    private val local: File,
    private val target: Uri,
) {
    suspend fun run() {
        runCatching {
            // The copy runs on the IO dispatcher so the file read and write do not block the
            // calling thread.
            withContext(Dispatchers.IO) {
                AttachmentFiles.copyTo(model.app, local, target)
            }
        }.onSuccess {
            model.notice(model.resources.getString(R.string.file_saved_to))
        }.onFailure {
            model.notice(model.resources.getString(R.string.file_save_failed))
        }
    }
}
