package io.github.garnonor.octopbot.ui.chat

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Sealed, so a when over previews needs no else branch.
 */
sealed interface PreviewContent {
    /** A decoded image. */
    class Picture(val bitmap: ImageBitmap) : PreviewContent

    /** Lines of text. */
    class Excerpt(val lines: List<String>) : PreviewContent
}
