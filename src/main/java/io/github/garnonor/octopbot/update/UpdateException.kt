package io.github.garnonor.octopbot.update

/** An update failure; [integrity] marks a failed signature, checksum or certificate check. */
class UpdateException(val integrity: Boolean, message: String) : Exception(message)
