/*
 * Lists the three roles a message can have: User, Assistant and Note.
 */
package io.github.garnonor.octopbot.model

enum class MessageRole { User, Assistant, Note }
