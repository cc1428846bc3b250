package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.model.FilePreview

import java.io.File

/** Preview-loading failures yield no preview instead of propagating. */
private fun loadPreviewOrNull(
    previewKind: FilePreview,
    local: File,
    targetPx: Int,
): PreviewContent? = runCatching { loadPreview(previewKind, local, targetPx) }.getOrNull()
