/*
 * Pairs a list of chat messages with an optional pending HitlRequest.
 */
package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.HitlRequest

data class Transcript(val messages: List<ChatMessage>, val pending: HitlRequest?)
