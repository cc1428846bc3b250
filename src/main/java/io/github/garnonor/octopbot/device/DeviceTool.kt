package io.github.garnonor.octopbot.device

import kotlinx.serialization.json.JsonObject

// One on-device tool the assistant may call.
data class DeviceTool(
    val name: String,
    val capability: DeviceCapability,
    val writes: Boolean,
    val description: String,
    val parameters: JsonObject,
)
