package io.github.garnonor.octopbot.net

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Shared JSON decoder, HTTP client and request/response helpers for the api calls. */
object Http {
    /** Tolerant decoder: unknown keys are ignored and null fields are not written out. */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * The run-time setting `octopbot.local` (a Java system property, "name=value" pairs split by commas):
     * a fixed host's name maps to the origin on this machine that answers for it (`api.lynxce.cn=http://127.0.0.1:8081`),
     * and `updateKey` names the update signing key that such a run trusts. Unset, the code's hosts and key apply.
     * Read at each use, so a test that starts its own stand-in server can set it before its run.
     */
    val local: Map<String, String>
        get() = System.getProperty("octopbot.local").orEmpty().split(',').mapNotNull {
            it.split('=', limit = 2).takeIf { kv -> kv.size == 2 }?.let { (k, v) -> k.trim() to v.trim() }
        }.toMap()

    /** Shared client: 20s connect, 60s read and write timeouts. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val url = chain.request().url
            val origin = local[url.host]?.toHttpUrl()
            chain.proceed(
                if (origin == null) chain.request()
                else chain.request().newBuilder()
                    .url(url.newBuilder().scheme(origin.scheme).host(origin.host).port(origin.port).build()).build()
            )
        }
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Locale supplier; defaults to the device locale. */
    @Volatile
    var locale: () -> Locale = { Locale.getDefault() }

    /** The language tag sent as Accept-Language. */
    fun languageTag(): String = locale().toLanguageTag()

    /** Whether the current locale's language is Chinese. */
    fun isChinese(): Boolean = locale().language == "zh"

    /**
     * The charset is part of the media type, so string bodies are encoded and labelled as UTF-8.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** JSON request body. */
    fun body(json: JsonElement): RequestBody = json.toString().toRequestBody(jsonType)

    /** Multipart form body. */
    fun form(parts: List<FormPart>): RequestBody {
        // FORM sends multipart/form-data; fields and files keep the order of the list.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for (part in parts) when (part) {
            is FormPart.Field -> builder.addFormDataPart(part.name, part.value)
            is FormPart.File -> builder.addFormDataPart(
                part.name,
                part.filename,
                part.bytes.toRequestBody(part.mimeType.toMediaType())
            )
        }
        // OkHttp rejects a multipart body with no parts, so an empty list throws here.
        return builder.build()
    }

    /** Request skeleton with the accept/accept-language headers every call carries, plus any
     *  extra [headers]. */
    fun request(url: String, headers: Map<String, String> = emptyMap()): Request.Builder =
        Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("Accept-Language", languageTag())
            .let { builder -> headers.entries.fold(builder) { b, (k, v) -> b.header(k, v) } }

    /** The error message of a JSON error body: `error.message`, a plain `error` string, or else
     *  `detail` / `message`. null when the body is not a JSON object. */
    fun errorMessage(text: String): String? {
        // Invalid JSON and non-object bodies such as arrays or bare strings both give null.
        val json = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: return null
        // An error that is no string (a flag such as true, a number or null) falls back to detail
        // or message.
        return when (val error = json["error"]) {
            is JsonObject -> error.str("message")
            else -> error.asString() ?: json.str("detail") ?: json.str("message")
        }
    }

    /** The error code of a JSON error body: `error.code`, else `error_code`. */
    fun errorCode(text: String): String? {
        val json = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: return null
        // A string error is not an object, so then only error_code is consulted.
        val error = json["error"] as? JsonObject
        return error?.str("code") ?: json.str("error_code")
    }

    /** Parse a body as JSON; blank or invalid text yields [JsonNull]. */
    fun parse(text: String): JsonElement {
        // Blank bodies, such as an empty response, skip parsing entirely.
        if (text.isBlank()) return JsonNull
        return runCatching { json.parseToJsonElement(text) }.getOrElse { JsonNull }
    }
}
