package io.github.garnonor.octopbot.net

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.Volatile
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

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

/** Read the `need`, `balance` and `kind` credit details. */
fun creditDetails(details: JsonObject?): CreditDetails? = details?.let { detail ->
    CreditDetails(
        need = detail.double("need"),
        balance = detail.double("balance"),
        kind = detail.str("kind")
    )
}

/** The same, called on the details object (ApiException.fromBody). */
@JvmName("creditDetailsOf")
fun JsonObject?.creditDetails(): CreditDetails? = creditDetails(this)

/** Build a credit scenario from a known error code. Unknown codes or missing, non-finite or
 *  out-of-range fields yield null. */
fun creditScenario(code: String?, details: CreditDetails?): CreditScenario? {
    // Need must be finite and above zero; 0, negatives, NaN and infinity all count as missing.
    val need = details?.need?.takeIf(Double::isFinite)?.takeIf { it > 0.0 }
    val balance = details?.balance?.takeIf(Double::isFinite)
    return when (code) {
        "BOT_COMPUTER_CREDITS_REQUIRED" -> need?.let {
            // A missing balance becomes 0.0, e.g. need 5 with no balance gives ("computer", 5.0,
            // 0.0).
            CreditScenario("computer", it, balance ?: 0.0)
        }
        "BOT_COMPUTER_PAUSED_NO_CREDITS" -> CreditScenario("paused", 0.0, balance ?: 0.0)
        "BOT_CLOUD_CREDITS_REQUIRED" -> {
            // Any other kind, including a missing one, makes the scenario null.
            val kind = details?.kind?.takeIf { it in setOf("text", "image", "video") }
            if (kind != null && need != null && balance != null) CreditScenario(kind, need, balance) else null
        }
        else -> null
    }
}

/** Suspend until OkHttp's callback fires; cancelling the coroutine cancels the call. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // The caller owns the response and must close it.
            continuation.resume(response)
        }

        override fun onFailure(call: Call, e: IOException) {
            // Failure after cancellation is ignored, since cancellation has already ended the
            // coroutine.
            if (!continuation.isCancelled) {
                continuation.resumeWithException(ApiException.network())
            }
        }
    })
}

/** A copy of this client with a different read timeout. */
fun OkHttpClient.withReadTimeout(seconds: Long): OkHttpClient = newBuilder()
    .readTimeout(seconds, TimeUnit.SECONDS).build()

/** Nullable helpers for reading api JSON — a missing or wrong-typed field gives null. */
fun JsonElement?.asObject(): JsonObject? = this as? JsonObject
fun JsonElement?.asArray(): JsonArray? = this as? JsonArray
/**
 * Only JSON strings count; numbers, booleans and null give null rather than their text.
 */
fun JsonElement?.asString(): String? = (this as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

fun JsonObject.str(key: String): String? = this[key].asString()
fun JsonObject.obj(key: String): JsonObject? = this[key]?.asObject()
fun JsonObject.arr(key: String): JsonArray? = this[key]?.asArray()
/**
 * Quoted values such as "true" or "1.5" are rejected, as are JSON nulls.
 */
fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
fun JsonObject.double(key: String): Double? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
/**
 * Fractional numbers give null rather than being truncated.
 */
fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

/** An id rendered as a string whether the api sent a string or a number. */
fun JsonObject.idString(key: String): String? = (this[key] as? JsonPrimitive)
    ?.takeIf { it !is JsonNull }?.content

/**
 * Non-object entries are dropped, so the list may be shorter than the array.
 */
fun JsonArray.objects(): List<JsonObject> = mapNotNull(JsonElement::asObject)
