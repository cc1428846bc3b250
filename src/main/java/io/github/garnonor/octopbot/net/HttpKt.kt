@file:JvmName("HttpKt")

package io.github.garnonor.octopbot.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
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
import okhttp3.OkHttpClient
import okhttp3.Response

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
