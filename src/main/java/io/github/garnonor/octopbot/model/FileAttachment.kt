package io.github.garnonor.octopbot.model

/** A file attached to a message. */
data class FileAttachment(
    val url: String,
    val name: String,
    val mime: String? = null,
    val size: Long? = null,
) {
    /** True when the file's preview kind is an image. */
    val isImage: Boolean
        get() = FileCards.preview(name, mime) == FilePreview.Image
}
