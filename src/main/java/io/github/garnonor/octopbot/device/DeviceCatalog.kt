package io.github.garnonor.octopbot.device

import io.github.garnonor.octopbot.net.Http
import io.github.garnonor.octopbot.net.arr
import io.github.garnonor.octopbot.net.asObject
import io.github.garnonor.octopbot.net.bool
import io.github.garnonor.octopbot.net.obj
import io.github.garnonor.octopbot.net.objects
import io.github.garnonor.octopbot.net.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The phone connectors the server can drive.
 *
 * Nothing is trusted: an announced tool outside the device prefix, or
 * with a capability this phone does not support, is ignored.
 */
object DeviceCatalog {
    /** The wire prefix that marks a tool as a phone call. */
    const val PREFIX = "device_"

    /** Whether a tool name is a phone call at all. */
    fun isDevice(name: String): Boolean = name.startsWith(PREFIX)

    /** The capabilities this phone can serve: health and calendar. */
    val ANDROID: Set<DeviceCapability> = setOf(DeviceCapability.Health, DeviceCapability.Calendar)

    /**
     * Parses the server's announced catalog, keeping ONLY the tools
     * this phone will run.
     *
     * - Anything outside the `device_` prefix is ignored.
     * - A capability the [supported] set does not name is ignored: a
     *   server cannot announce our way into a tool.
     */
    fun parse(
        text: String,
        supported: Set<DeviceCapability> = ANDROID,
    ): List<DeviceTool> {
        // A root that is not a JSON object yields no tools rather than an error.
        val root = Http.parse(text).asObject() ?: return emptyList()
        // A missing or non-array "tools" field reads as an empty catalog.
        val tools = root.arr("tools")?.objects().orEmpty()

        // An entry with no name, a name outside the prefix, or an unknown or unsupported
        // capability is dropped, and the rest are still kept.
        return tools.mapNotNull { tool ->
            tool.str("name")
                ?.takeIf { isDevice(it) }
                ?.let { name ->
                    DeviceCapability.of(tool.str("capability"))
                        ?.takeIf { it in supported }
                        ?.let {
                            // Only an explicit true marks a tool as writing. A missing description
                            // becomes empty and missing parameters become an empty object, so
                            // every kept tool has all four fields.
                            DeviceTool(
                                name = name,
                                capability = it,
                                writes = tool.bool("writes") == true,
                                description = tool.str("description").orEmpty(),
                                parameters = tool.obj("parameters")
                                    ?: JsonObject(emptyMap()),
                            )
                        }
                }
        }
    }

    /** The tools one completion may touch: the announced ones whose
     * capability is in [on]. */
    fun offered(
        tools: List<DeviceTool>,
        on: Set<DeviceCapability>,
    ): List<DeviceTool> = tools.filter { it.capability in on }

    /** The catalog as OpenAI-style function tools. */
    fun openAiTools(tools: List<DeviceTool>): JsonArray = buildJsonArray {
        // Tools are emitted in the order given, one function entry each.
        tools.forEach { tool ->
            addJsonObject {
                put("type", "function")
                putJsonObject("function") {
                    put("name", tool.name)
                    put("description", tool.description)
                    // The parameter schema is passed through exactly as announced.
                    put("parameters", tool.parameters)
                }
            }
        }
    }

    /** A tool's failure, said plainly enough for the model to explain. */
    fun error(reason: String): JsonObject = buildJsonObject {
        // The reason is the single field, so the model sees one plain message.
        put("error", reason)
    }

    /**
     * The arguments a tool call carries, read as the object they are.
     * Anything else — mangled JSON, a bare scalar, nothing at all —
     * reads as no arguments.
     */
    fun args(raw: String?): JsonObject =
        raw?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Http.parse(it).asObject() }.getOrNull() }
            ?: JsonObject(emptyMap())
}
