package io.github.garnonor.octopbot.app

import android.net.Uri

import java.io.File

internal class CopyAttachmentToTargetJob(
    private val model: AppViewModel,
    private val local: File,
    private val target: Uri,
) {
    /**
     * No dispatcher switch here, so the caller chooses the thread; CopyAttachmentJob uses
     * Dispatchers.IO.
     */
    fun run() {
        AttachmentFiles.copyTo(model.app, local, target)
    }
}
