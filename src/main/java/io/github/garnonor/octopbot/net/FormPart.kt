/*
 * Models named multipart form parts: either a text field, or file bytes with filename and MIME
 * type.
 */
package io.github.garnonor.octopbot.net

sealed interface FormPart {
    val name: String

    data class Field(override val name: String, val value: String) : FormPart
    /**
     * A plain class, so two Files are equal only when they are the same instance.
     */
    class File(
        override val name: String,
        val bytes: ByteArray,
        val filename: String,
        val mimeType: String,
    ) : FormPart
}
