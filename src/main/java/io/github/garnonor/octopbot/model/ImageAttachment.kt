package io.github.garnonor.octopbot.model

/** A user-attached image: its source [uri] and the encoded [jpeg] bytes. */
class ImageAttachment(val uri: String, val jpeg: ByteArray)
