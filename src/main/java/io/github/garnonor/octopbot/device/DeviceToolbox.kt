package io.github.garnonor.octopbot.device

import kotlinx.serialization.json.JsonObject

// The on-device tools this phone offers, with how to run and label them.
interface DeviceToolbox {

    /** The on-device tools offered to a generation. */
    suspend fun offered(): List<DeviceTool>

    /** One tool's definition, or null when there is none. */
    fun tool(name: String): DeviceTool?

    suspend fun run(name: String, args: JsonObject): JsonObject

    /** The names of the tools offered now. */
    suspend fun names(): Set<String> = offered().map { it.name }.toSet()

    /** The label shown for a tool. */
    fun label(name: String): String

    /**
     * `None` offers no tools. A call by name is still answered, not thrown.
     */
    companion object {
        /** An empty toolbox: no on-device tools, every run answered with an error. */
        val None: DeviceToolbox = object : DeviceToolbox {
            override suspend fun offered(): List<DeviceTool> =
                emptyList()
            // An error object goes back as the tool's result, so the run can still be answered.
            override suspend fun run(name: String, args: JsonObject): JsonObject =
                DeviceCatalog.error("This tool is not available on this phone.")
            // With no tool to describe, the raw name is the label.
            override fun label(name: String): String =
                name
            override fun tool(name: String): DeviceTool? =
                null
        }
    }
}
