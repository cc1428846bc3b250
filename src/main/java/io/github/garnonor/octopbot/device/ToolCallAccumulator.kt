package io.github.garnonor.octopbot.device

import io.github.garnonor.octopbot.net.asObject
import io.github.garnonor.octopbot.net.asString
import io.github.garnonor.octopbot.net.obj
import io.github.garnonor.octopbot.net.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Accumulates tool calls that arrive in fragments. Each element of `tool_calls`
 * may carry a piece of `id`, `function.name` or `function.arguments`; the
 * `arguments` fragments are concatenated as a string. Keyed by the element's
 * `index` (or, without one, by its position in the array), in index order.
 */
class ToolCallAccumulator {
    /**
     * A missing id becomes "call_<index>", so index 2 gives "call_2".
     */
    data class Call(
        val id: String,
        val name: String,
        val arguments: String,
    )

    private class Part(
        var id: String? = null,
        var name: String = "",
        val arguments: StringBuilder = StringBuilder(),
    )

    private val parts = sortedMapOf<Int, Part>()

    val isEmpty get() = parts.isEmpty()

    /** Takes in one `tool_calls` array. */
    fun add(toolCalls: JsonArray) {
        toolCalls.forEachIndexed { position, element ->
            val tc = element.asObject() ?: return@forEachIndexed
            // Without a numeric index, array position decides which call the fragment joins.
            val index = (tc["index"] as? JsonPrimitive)?.content?.toIntOrNull() ?: position
            val part = parts.getOrPut(index) { Part() }
            // Empty ids are ignored, and a later non-empty id replaces an earlier one.
            tc.str("id")?.takeIf { it.isNotEmpty() }?.let { part.id = it }
            tc.obj("function")?.let { fn ->
                fn.str("name")?.takeIf { it.isNotEmpty() }?.let {
                    // The first non-empty name wins and later name fragments are ignored: "get"
                    // then "_x" stays "get".
                    part.name = if (part.name.isEmpty()) it else part.name
                }
                // Arguments are concatenated raw. When asString gives null, the element's JSON
                // text is appended instead.
                fn["arguments"]?.let { a -> part.arguments.append(a.asString() ?: a.toString()) }
            }
        }
    }

    /** The calls that have a name, in index order. */
    fun calls(): List<Call> =
        parts.map { (index, p) -> Call(p.id ?: "call_$index", p.name, p.arguments.toString()) }
            .filter { it.name.isNotEmpty() }
}
