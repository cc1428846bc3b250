/*
 * Lists the ways a file can be previewed, as chosen by FileCards.preview.
 */
package io.github.garnonor.octopbot.model

/**
 * None is returned when neither the extension nor the MIME type matches.
 */
enum class FilePreview { Image, Pdf, Text, None }
