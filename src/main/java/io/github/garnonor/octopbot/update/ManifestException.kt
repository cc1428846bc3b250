/*
 * Checked exception that carries only a message.
 */
package io.github.garnonor.octopbot.update

class ManifestException(message: String) : Exception(message)
