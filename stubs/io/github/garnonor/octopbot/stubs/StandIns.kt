package io.github.garnonor.octopbot.stubs

import io.github.garnonor.octopbot.BuildConfig
import io.github.garnonor.octopbot.update.UpdateSelection
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockResponseBody
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.Buffer
import okio.BufferedSink

/**
 * Starts every outside server the app talks to as a stand-in on 127.0.0.1 and points the app's
 * fixed hosts at them through the run-time setting `octopbot.local` (read by net/Http.kt at each
 * use):
 * - [own]: an own bot server, reached through its typed address ([ownOrigin]);
 * - [cloud]: the cloud bot server (bot.lynxce.cn, bot.cloud.example, and the probe host
 *   bot.cloud-service.example);
 * - [lynxce]: the Lynxce account API (api.lynxce.cn);
 * - [vendor]: a model vendor's chat-completions API (the hosts of the bundled vendor catalog
 *   assets/own-key-vendors.json, when it names any, or a typed custom base: [vendorBase]);
 * - [local]: a local model server, reached through its typed address ([localModelOrigin]);
 * - [update]: the update host (dl.updates.example and dl.update-host.example), whose signing key
 *   the setting names as `updateKey`.
 *
 * The ports are chosen at the first [start] and kept for the JVM (also across class loaders,
 * through the system property `octopbot.standins`).
 */
object StandIns {
    lateinit var own: BotServer
        private set
    lateinit var cloud: BotServer
        private set
    lateinit var lynxce: LynxceServer
        private set
    lateinit var vendor: ModelServer
        private set
    lateinit var local: ModelServer
        private set
    lateinit var update: UpdateHost
        private set

    private var running = false

    /** The own bot server's address, as a user types it on the connect screen. */
    val ownOrigin: String get() = own.origin

    /** The local model server's address, as a user types it when adding a local server. */
    val localModelOrigin: String get() = local.origin

    /** The vendor stand-in's chat-completions base, as a user types it for a "custom" key. */
    val vendorBase: String get() = vendor.origin + "/v1"

    val cloudOrigin: String get() = cloud.origin

    /** Starts all stand-ins (once; later calls return at once) and sets `octopbot.local`. */
    @Synchronized
    fun start(): StandIns {
        if (running) return this
        val ports = System.getProperty(PORTS).orEmpty().split(',')
            .mapNotNull { it.split('=', limit = 2).takeIf { kv -> kv.size == 2 } }
            .associate { (k, v) -> k to v.toInt() }
        vendor = ModelServer(requiresKey = true).also { it.start(ports["vendor"] ?: 0) }
        local = ModelServer(requiresKey = false).also { it.start(ports["local"] ?: 0) }
        lynxce = LynxceServer().also { it.start(ports["lynxce"] ?: 0) }
        own = BotServer(cloud = false, publicBase = null, vendorBase = { vendorBase })
            .also { it.start(ports["own"] ?: 0) }
        cloud = BotServer(cloud = true, publicBase = CLOUD_BASE, vendorBase = { vendorBase })
            .also { it.start(ports["cloud"] ?: 0) }
        update = UpdateHost().also { it.start(ports["update"] ?: 0) }
        System.setProperty(
            PORTS,
            "vendor=${vendor.port},local=${local.port},lynxce=${lynxce.port},own=${own.port},cloud=${cloud.port}," +
                "update=${update.port}",
        )

        val hosts = linkedMapOf(
            "bot.lynxce.cn" to cloud.origin,
            "bot.cloud.example" to cloud.origin,
            "bot.cloud-service.example" to cloud.origin,
            "api.lynxce.cn" to lynxce.origin,
        )
        for (host in vendorHosts()) hosts.putIfAbsent(host, vendor.origin)
        hosts[BuildConfig.UPDATE_MANIFEST_URL.toHttpUrl().host] = update.origin
        hosts[UpdateSelection.RELEASE_HOST] = update.origin
        hosts["updateKey"] = update.publicKey

        System.setProperty("octopbot.local", hosts.entries.joinToString(",") { "${it.key}=${it.value}" })
        running = true
        return this
    }

    /**
     * Forgets everything the app created (accounts, bots, threads, keys, ...) on every stand-in; the
     * update host offers the app's own version again.
     */
    @Synchronized
    fun reset() {
        if (!running) return
        own.reset(); cloud.reset(); lynxce.reset(); vendor.reset(); local.reset(); update.reset()
    }

    private const val PORTS = "octopbot.standins"
    private const val CLOUD_BASE = "https://bot.lynxce.cn"

    /** Hosts of the bundled vendor catalog (`base_url`s of own-key-vendors.json). */
    private fun vendorHosts(): List<String> {
        val vendors = bundled("own-key-vendors.json") as? JsonArray ?: return emptyList()
        return vendors.mapNotNull { (it as? JsonObject)?.s("base_url") }
            .mapNotNull { runCatching { it.toHttpUrl().host }.getOrNull() }
            .distinct()
    }
}

// ---- plumbing shared by the stand-ins ---------------------------------------------------------

internal val StandInJson = Json { ignoreUnknownKeys = true }

/** The JSON file [name] the app bundles (under src/main); null when there is none. */
internal fun bundled(name: String): JsonElement? {
    val file = File(System.getProperty("user.dir"), "src/main").walk().firstOrNull { it.name == name } ?: return null
    return runCatching { StandInJson.parseToJsonElement(file.readText()) }.getOrNull()
}

internal fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.b(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.d(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.o(key: String): JsonObject? = this[key] as? JsonObject
internal fun JsonObject.a(key: String): JsonArray? = this[key] as? JsonArray
internal fun JsonArray.objects(): List<JsonObject> = filterIsInstance<JsonObject>()

/** A MockWebServer on 127.0.0.1 answering through [handle]; an exception answers 500. */
internal class StandInHost(private val name: String, private val handle: (RecordedRequest) -> MockResponse) {
    var port: Int = 0
        private set
    val origin: String get() = "http://127.0.0.1:$port"

    fun start(wanted: Int) {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                try {
                    handle(request)
                } catch (e: Exception) {
                    json(500, errorBody("SERVER_ERROR", "$name: ${e.message ?: e.javaClass.simpleName}"))
                }
        }
        val loopback = InetAddress.getByName("127.0.0.1")
        // A port given to MockWebServer is bound with SO_REUSEADDR, so the same port binds again
        // in a later start while old connections still linger; so a free port is picked first.
        server.start(loopback, wanted.takeIf { it != 0 } ?: ServerSocket(0, 1, loopback).use { it.localPort })
        port = server.port
    }
}

/** Daemon threads for the replies the stand-ins type out over time. */
internal fun daemons(name: String): ExecutorService = Executors.newCachedThreadPool { task ->
    Thread(task, name).apply { isDaemon = true }
}

/** The request's path and query, with empty segments (a `//api/...` path) dropped. */
internal fun RecordedRequest.path(): HttpUrl = ("http://stand-in/" + target.trimStart('/')).toHttpUrl()
internal fun RecordedRequest.segments(): List<String> = path().pathSegments.filter { it.isNotEmpty() }
internal fun RecordedRequest.query(name: String): String? = path().queryParameter(name)
internal fun RecordedRequest.bearer(): String? =
    headers["Authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

/** The request body as a JSON object; anything else reads as `{}`. */
internal fun RecordedRequest.json(): JsonObject =
    body?.utf8()?.let { runCatching { StandInJson.parseToJsonElement(it) }.getOrNull() } as? JsonObject
        ?: JsonObject(emptyMap())

internal class StandInPart(val name: String?, val filename: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = bytes.decodeToString()
}

/** The parts of a multipart/form-data body. */
internal fun RecordedRequest.form(): List<StandInPart> {
    val boundary = headers["Content-Type"]?.toMediaType()?.parameter("boundary") ?: return emptyList()
    val reader = MultipartReader(Buffer().write(body ?: return emptyList()), boundary)
    val parts = mutableListOf<StandInPart>()
    while (true) {
        val part = reader.nextPart() ?: break
        val disposition = part.headers["Content-Disposition"].orEmpty()
        fun field(key: String) = Regex("""$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        parts += StandInPart(field("name"), field("filename"), part.headers["Content-Type"], part.body.readByteArray())
    }
    return parts
}

internal fun json(code: Int, body: JsonElement, vararg headers: Pair<String, String>): MockResponse =
    MockResponse.Builder().code(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .apply { headers.forEach { (k, v) -> setHeader(k, v) } }
        .body(body.toString())
        .build()

internal fun ok(body: JsonElement = JsonObject(emptyMap())): MockResponse = json(200, body)

internal fun bytes(data: ByteArray, type: String, head: Boolean = false): MockResponse =
    MockResponse.Builder().code(200)
        .setHeader("Content-Type", type)
        .apply { if (head) body("") else body(Buffer().write(data)) }
        .setHeader("Content-Length", data.size)
        .build()

/** The common error envelope: `{"error":{"code","message"}}`. */
internal fun errorBody(code: String, message: String): JsonObject =
    JsonObject(mapOf("error" to JsonObject(mapOf("code" to JsonPrimitive(code), "message" to JsonPrimitive(message)))))

/**
 * A `text/event-stream` answer: each of [events] goes out as one `data:` event, [delayMs] apart, so
 * the client reads it in pieces. [sent] runs after each event is written; [stopped] runs when the
 * client goes away early (it gets the number of events that went out).
 */
internal fun sse(
    events: List<String>,
    delayMs: Long,
    headers: Map<String, String> = emptyMap(),
    sent: (Int) -> Unit = {},
    stopped: (Int) -> Unit = {},
): MockResponse {
    val encoded = events.map { "data: $it\n\n".encodeToByteArray() }
    val body = object : MockResponseBody {
        override val contentLength: Long = encoded.sumOf { it.size.toLong() }
        override fun writeTo(sink: BufferedSink) {
            encoded.forEachIndexed { i, event ->
                try {
                    if (i > 0 && delayMs > 0) Thread.sleep(delayMs)
                    sink.write(event)
                    sink.flush()
                } catch (e: Exception) {
                    stopped(i)
                    throw e
                }
                sent(i)
            }
        }
    }
    return MockResponse.Builder().code(200)
        .setHeader("Content-Type", "text/event-stream")
        .setHeader("Cache-Control", "no-cache")
        .apply { headers.forEach { (k, v) -> setHeader(k, v) } }
        .body(body)
        .build()
}

/** A small one-colour PNG, its colour taken from [seed]. */
internal fun png(seed: Int, size: Int = 16): ByteArray {
    fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val crc = CRC32().apply { update(type.encodeToByteArray()); update(data) }
        out.write(int(data.size)); out.write(type.encodeToByteArray()); out.write(data); out.write(int(crc.value.toInt()))
    }
    val raw = ByteArrayOutputStream()
    repeat(size) {
        raw.write(0)
        repeat(size) { raw.write(seed shr 16 and 0xff); raw.write(seed shr 8 and 0xff); raw.write(seed and 0xff) }
    }
    val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
    val packed = ByteArrayOutputStream().apply {
        val buffer = ByteArray(4096)
        while (!deflater.finished()) write(buffer, 0, deflater.deflate(buffer))
    }.toByteArray()
    return ByteArrayOutputStream().apply {
        write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(this, "IHDR", int(size) + int(size) + byteArrayOf(8, 2, 0, 0, 0))
        chunk(this, "IDAT", packed)
        chunk(this, "IEND", ByteArray(0))
    }.toByteArray()
}

private fun int(value: Int) = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())
private fun le(value: Int, bytes: Int) = ByteArray(bytes) { (value ushr (8 * it)).toByte() }

/** Speech for [text]: a WAV tone, 8 kHz mono, 60 ms a character (at most 30 s). */
internal fun wav(text: String): ByteArray {
    val samples = 8000 * 60 * text.length.coerceIn(1, 500) / 1000
    val pcm = ByteArray(samples) { i -> (128 + 40 * kotlin.math.sin(i * 2 * Math.PI * 440 / 8000)).toInt().toByte() }
    return ByteArrayOutputStream().apply {
        write("RIFF".encodeToByteArray()); write(le(36 + pcm.size, 4)); write("WAVE".encodeToByteArray())
        write("fmt ".encodeToByteArray()); write(le(16, 4)); write(le(1, 2)); write(le(1, 2))
        write(le(8000, 4)); write(le(8000, 4)); write(le(1, 2)); write(le(8, 2))
        write("data".encodeToByteArray()); write(le(pcm.size, 4)); write(pcm)
    }.toByteArray()
}

/** A transcription of [audio]: its text when the recording is plain text, else what was heard. */
internal fun heard(audio: ByteArray): String {
    val text = audio.decodeToString()
    val printable = audio.isNotEmpty() && '\uFFFD' !in text && text.all { !it.isISOControl() || it == '\n' }
    return if (printable) text.trim() else "(${audio.size} bytes of audio)"
}

/** [text] in pieces of a word (with its following space) each, as a stream sends it. */
internal fun pieces(text: String): List<String> = Regex("""\S+\s*|\s+""").findAll(text).map { it.value }.toList()
