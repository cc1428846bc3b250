package io.github.garnonor.octopbot.store

import kotlinx.serialization.Serializable

/**
 * Account tokens issued by Lynxce.
 */
@Serializable
data class LynxceGrant(
    val accountId: String,
    val displayName: String? = null,
    val accessToken: String,
    val refreshToken: String,
)
