package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.model.FileAttachment

import java.io.File

/** Per-message attachment actions (size, preview, open, share, save). */
class AttachmentActions(
    val size: suspend (FileAttachment) -> Long?,
    val previewFile: suspend (FileAttachment) -> File?,
    val open: (FileAttachment) -> Unit,
    val openImage: (FileAttachment) -> Unit,
    val share: (FileAttachment) -> Unit,
    val save: (FileAttachment) -> Unit,
)
