package io.github.garnonor.octopbot.device

import io.github.garnonor.octopbot.net.asObject
import io.github.garnonor.octopbot.net.asString
import io.github.garnonor.octopbot.net.obj
import io.github.garnonor.octopbot.net.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Acumula chamadas de tool que chegam fragmentadas. Cada elemento de `tool_calls`
 * pode trazer um trecho de `id`, `function.name` ou `function.arguments`; os
 * fragmentos de `arguments` são concatenados como string. Indexado pelo `index`
 * do elemento (ou, na falta dele, pela posição no array), em ordem de índice.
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

    /** Incorpora um array `tool_calls`. */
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

    /** As chamadas que têm nome, em ordem de índice. */
    fun calls(): List<Call> =
        parts.map { (index, p) -> Call(p.id ?: "call_$index", p.name, p.arguments.toString()) }
            .filter { it.name.isNotEmpty() }
}
