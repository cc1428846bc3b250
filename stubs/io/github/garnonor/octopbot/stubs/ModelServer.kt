package io.github.garnonor.octopbot.stubs

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

/**
 * Stands in for a model vendor's OpenAI-style API (an own API key's base, e.g. a bundled vendor's
 * `https://api.<vendor>/v1` or a typed custom base) when [requiresKey], and for a local model
 * server (Ollama / LM Studio, reached through its typed address, no key) otherwise:
 * - `GET {base}/models`: the models it serves;
 * - `POST {base}/chat/completions`, streamed as server-sent chunks ending in `[DONE]`.
 * Any path ending in those two answers, so a base with or without `/v1` works.
 *
 * A vendor rejects a request without a bearer key, or with a key containing "invalid" (401), and
 * answers a key containing "quota" with 429 `insufficient_quota`. Replies are worked out from the
 * request by [Completions].
 */
class ModelServer(val requiresKey: Boolean) {
    private val host = StandInHost(if (requiresKey) "vendor" else "local model server", ::handle)

    val port: Int get() = host.port
    val origin: String get() = host.origin

    /** Pause between streamed chunks. */
    @Volatile
    var delayMs = 30L

    /** The models this server lists. */
    val models: List<String> = if (requiresKey) listOf("stand-in-chat", "stand-in-vision") else listOf("local-chat")

    /** Requests served, for a test to see that a call was made. */
    val calls = AtomicInteger()

    /** The model the last chat request asked for, for a test to see which model a chat went to. */
    @Volatile
    var lastModel: String? = null

    fun start(port: Int = 0) = host.start(port)
    fun reset() {
        calls.set(0)
        lastModel = null
    }

    private fun handle(request: RecordedRequest): MockResponse {
        calls.incrementAndGet()
        val path = request.segments()
        if (requiresKey) {
            val key = request.bearer()
            if (key.isNullOrBlank() || !keyAccepted(key)) {
                return json(401, vendorError("Incorrect API key provided.", "invalid_api_key", "invalid_request_error"))
            }
            if ("quota" in key) {
                return json(429, vendorError("You exceeded your current quota.", "insufficient_quota", "insufficient_quota"))
            }
        }
        return when {
            request.method == "GET" && path.lastOrNull() == "models" -> ok(buildJsonObject {
                put("object", "list")
                putJsonArray("data") {
                    for (model in models) addJsonObject {
                        put("id", model); put("object", "model"); put("name", model); put("model", model)
                        put("owned_by", if (requiresKey) "vendor" else "local")
                    }
                }
            })
            request.method == "POST" && path.takeLast(2) == listOf("chat", "completions") -> {
                val body = request.json()
                if (body.a("messages").isNullOrEmpty()) {
                    return json(400, vendorError("'messages' is required.", "invalid_request", "invalid_request_error"))
                }
                lastModel = body.s("model")
                val model = body.s("model") ?: models.first()
                sse(Completions.chunks(body, model), delayMs)
            }
            else -> json(404, vendorError("Unknown path ${request.target}.", "not_found", "invalid_request_error"))
        }
    }

    private fun vendorError(message: String, code: String, type: String) = buildJsonObject {
        putJsonObject("error") { put("message", message); put("code", code); put("type", type) }
    }

    companion object {
        /** Whether a vendor takes [key]: any non-blank key without "invalid" in it. */
        fun keyAccepted(key: String): Boolean = key.isNotBlank() && "invalid" !in key
    }
}

/**
 * The chat-completions reply worked out from a request body (shared by the vendor, the local model
 * server and Lynxce's model proxy):
 * - after tool results, it reports them;
 * - when the body offers tools and the user text names one (`calendar_list_events` or
 *   "calendar list events"), it calls that tool, with arguments made from the tool's schema and
 *   the `name=value`s of the text (`device_calendar_events start=2030-01-01 end=2030-01-31`);
 * - otherwise it reasons briefly and streams "Echo: <user text>" back in word pieces.
 */
internal object Completions {
    private val ids = AtomicInteger()

    fun chunks(body: JsonObject, model: String): List<String> {
        val messages = body.a("messages")!!.objects()
        val id = "chatcmpl-${ids.incrementAndGet()}"
        val out = mutableListOf<String>()
        fun chunk(delta: JsonObject, finish: String? = null) {
            out += buildJsonObject {
                put("id", id); put("object", "chat.completion.chunk")
                put("created", System.currentTimeMillis() / 1000); put("model", model)
                putJsonArray("choices") {
                    addJsonObject {
                        put("index", 0); put("delta", delta)
                        put("finish_reason", finish?.let(::JsonPrimitive) ?: JsonNull)
                    }
                }
            }.toString()
        }

        val last = messages.last()
        val tools = body.a("tools")?.objects().orEmpty().mapNotNull { it.o("function") }
        val reply: String
        if (last.s("role") == "tool") {
            // The results that follow the last assistant turn, reported by tool name.
            val results = messages.takeLastWhile { it.s("role") == "tool" }
            val names = messages.lastOrNull { it.a("tool_calls") != null }?.a("tool_calls")?.objects().orEmpty()
                .associate { it.s("id") to it.o("function")?.s("name") }
            reply = results.joinToString("\n") { "${names[it.s("tool_call_id")] ?: "tool"} returned: ${it.s("content")}" }
        } else {
            val text = userText(last)
            val images = (last["content"] as? JsonArray)?.objects().orEmpty().count { it.s("type") == "image_url" }
            val called = tools.filter { tool -> named(text, tool.s("name").orEmpty()) }
            if (called.isNotEmpty()) {
                called.forEachIndexed { index, tool ->
                    val callId = "call_${ids.incrementAndGet()}"
                    val arguments = arguments(tool.o("parameters"), text).toString()
                    chunk(buildJsonObject {
                        putJsonArray("tool_calls") {
                            addJsonObject {
                                put("index", index); put("id", callId); put("type", "function")
                                putJsonObject("function") { put("name", tool.s("name")); put("arguments", "") }
                            }
                        }
                    })
                    // The arguments arrive in two fragments, as vendors stream them.
                    for (part in arguments.chunked(arguments.length / 2 + 1)) chunk(buildJsonObject {
                        putJsonArray("tool_calls") {
                            addJsonObject { put("index", index); putJsonObject("function") { put("arguments", part) } }
                        }
                    })
                }
                chunk(JsonObject(emptyMap()), "tool_calls")
                return out + usage(body, id, model, text.length) + "[DONE]"
            }
            val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
            val seen = "The user wrote $words words" + (if (images > 0) " and sent $images images." else ".")
            for (piece in pieces(seen)) chunk(buildJsonObject { put("role", "assistant"); put("reasoning_content", piece) })
            reply = "Echo: $text"
        }
        for (piece in pieces(reply)) chunk(buildJsonObject { put("role", "assistant"); put("content", piece) })
        chunk(JsonObject(emptyMap()), "stop")
        return out + usage(body, id, model, reply.length) + "[DONE]"
    }

    /** The usage chunk, when `stream_options.include_usage` asks for it. */
    private fun usage(body: JsonObject, id: String, model: String, completionChars: Int): List<String> {
        if (body.o("stream_options")?.b("include_usage") != true) return emptyList()
        val prompt = body.a("messages").toString().length / 4
        val completion = completionChars / 4 + 1
        return listOf(buildJsonObject {
            put("id", id); put("object", "chat.completion.chunk"); put("model", model)
            put("choices", JsonArray(emptyList()))
            putJsonObject("usage") {
                put("prompt_tokens", prompt); put("completion_tokens", completion); put("total_tokens", prompt + completion)
            }
        }.toString())
    }

    /** The text of a user message: plain content, or its text parts. */
    fun userText(message: JsonObject): String = when (val content = message["content"]) {
        is JsonPrimitive -> content.content
        is JsonArray -> content.objects().filter { it.s("type") == "text" }.joinToString("\n") { it.s("text").orEmpty() }
        else -> ""
    }

    /** Whether [text] names the tool [name], as written or with spaces for underscores. */
    fun named(text: String, name: String): Boolean =
        name.isNotEmpty() && (text.contains(name, ignoreCase = true) || text.contains(name.replace('_', ' '), ignoreCase = true))

    /**
     * Arguments for a call (also for a bot server's device call): a `name=value` in the text (quoted when it holds spaces; a list is
     * comma-separated) gives that parameter, and each other required parameter of the schema gets
     * a value of its own (an array of an enum gets all its values).
     */
    fun arguments(schema: JsonObject?, text: String): JsonObject {
        val properties = schema?.o("properties") ?: return JsonObject(emptyMap())
        val required = schema.a("required")?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        val given = Regex("""(\w+)=("[^"]*"|\S+)""").findAll(text)
            .associate { it.groupValues[1] to it.groupValues[2].trim('"') }
        val now = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1)
        return buildJsonObject {
            for (name in properties.keys.filter { it in given || it in required }) {
                val property = properties.o(name) ?: continue
                val typed = given[name]
                val timeLike = property.s("format")?.contains("date") == true ||
                    Regex("(?i)time|start|end|date|from|until").containsMatchIn(name)
                val value: JsonElement = when (property.s("type")) {
                    "integer", "number" -> JsonPrimitive(typed?.toLongOrNull() ?: typed?.toDoubleOrNull()
                        ?: if (name.contains("minute")) 30 else 1)
                    "boolean" -> JsonPrimitive(typed?.toBoolean() ?: false)
                    "array" -> buildJsonArray {
                        (typed?.split(',') ?: property.o("items")?.a("enum").orEmpty().map { (it as JsonPrimitive).content })
                            .forEach { add(JsonPrimitive(it)) }
                    }
                    "object" -> JsonObject(emptyMap())
                    else -> typed?.let(::JsonPrimitive) ?: property.a("enum")?.firstOrNull()
                        ?: if (timeLike) JsonPrimitive(
                            (if (Regex("(?i)end|until").containsMatchIn(name)) now.plusHours(1) else now)
                                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                        ) else JsonPrimitive(text)
                }
                put(name, value)
            }
        }
    }
}
