package io.github.garnonor.octopbot.model

import kotlinx.serialization.Serializable

/**
 * A bot profile. [isLocal] marks profiles that were created on this device.
 * Other profiles carry a provisioning [state] and [lastError], which decide
 * whether the bot can accept a send yet.
 */
@Serializable
data class BotProfile(
    val id: String,
    val name: String,
    val subtitle: String? = null,
    val look: Look,
    val isChief: Boolean = false,
    val systemPrompt: String? = null,
    val isLocal: Boolean = false,
    val state: String? = null,
    val preparing: Boolean = false,
    val lastError: String? = null,
) {
    /** True when this bot can accept a send right now. Local bots are always
     *  usable; remote bots must be in a ready (non-preparing, non-failed) state. */
    val canSend: Boolean get() = isLocal || (!preparing && state != "failed")
}
