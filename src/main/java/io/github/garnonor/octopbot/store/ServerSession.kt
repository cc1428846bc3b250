package io.github.garnonor.octopbot.store

import kotlinx.serialization.Serializable

/**
 * A sign-in on an own (or the cloud) bot server: its address, the bearer token, the name
 * shown for the account, and whether it is the cloud server.
 */
@Serializable
data class ServerSession(
    val baseUrl: String,
    val token: String,
    val displayName: String,
    val cloud: Boolean,
)
