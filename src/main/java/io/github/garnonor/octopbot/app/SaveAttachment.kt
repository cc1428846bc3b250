package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.model.FileAttachment

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a local attachment file into the public Downloads collection and
 * reports the outcome as a notice.
 */
suspend fun saveAttachment(model: AppViewModel, file: File, attachment: FileAttachment) {
    val result = runCatching {
        // The copy into Downloads is blocking file I/O, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            AttachmentFiles.saveToDownloads(
                model.app, file,
                file.name, AttachmentFiles.mimeOf(attachment),
            )
        }
    }
    // A Result is either success or failure, so exactly one notice is shown.
    if (result.isSuccess) model.notice(model.resources.getString(R.string.file_saved))
    if (result.isFailure) model.notice(model.resources.getString(R.string.file_save_failed))
}
