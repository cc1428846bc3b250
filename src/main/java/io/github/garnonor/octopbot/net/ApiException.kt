/*
 * Turns backend failures into one IOException subtype that carries a coarse Kind, the HTTP status,
 * the backend code and optional credit details. fromBody handles raw error payloads and from
 * handles fields that are already parsed, while network and badResponse cover failures with no
 * usable body. fromBody checks for daily-limit markers first, then extracts the details and hands
 * off to from. from falls back to classifying by status when no code rule matches.
 */
package io.github.garnonor.octopbot.net

import java.io.IOException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** A normalised API failure, with the backend's details for branching. */
class ApiException(
    val kind: Kind,
    val status: Int,
    message: String? = null,
    val code: String? = null,
    val details: CreditDetails? = null,
) : IOException(message) {
    enum class Kind { Unauthorized, Credits, DailyLimit, Rejected, Network, Server }

    companion object {
        const val CREDITS_REQUIRED = "BOT_CLOUD_CREDITS_REQUIRED"
        const val DAILY_LIMIT = "BOT_LYNXCE_DAILY_LIMIT"
        const val COMPUTER_OFF = "BOT_COMPUTER_OFF"
        const val COMPUTER_BUSY = "BOT_COMPUTER_BUSY"
        const val COMPUTER_CREDITS_REQUIRED = "BOT_COMPUTER_CREDITS_REQUIRED"
        const val COMPUTER_PAUSED_NO_CREDITS = "BOT_COMPUTER_PAUSED_NO_CREDITS"
        /** Whether [code] is one of the credit-required codes. */
        fun isCreditsRequired(code: String?): Boolean =
            code in setOf(CREDITS_REQUIRED, COMPUTER_CREDITS_REQUIRED, COMPUTER_PAUSED_NO_CREDITS)
        /** Matches either daily-limit marker anywhere in [text]. */
        fun isDailyLimit(text: String?): Boolean =
            text?.contains("credit_limit_reached") == true || text?.contains(DAILY_LIMIT) == true

        fun from(status: Int, message: String?, code: String? = null, details: CreditDetails? = null): ApiException = when {
            // Daily-limit codes always report status 429 and carry no credit details, whatever
            // status the server sent.
            isDailyLimit(code) -> ApiException(Kind.DailyLimit, 429, message, code)
            // A 402 status counts as a credit failure even without a recognised code, and the
            // status becomes 402.
            isCreditsRequired(code) || status == 402 -> ApiException(Kind.Credits, 402, message, code, details)
            else -> fromStatus(status, message, code)
        }

        /**
         * Reached only when no code rule matched, so 403 maps to Rejected and 500 or 0 map to
         * Server.
         */
        private fun fromStatus(status: Int, message: String?, code: String?): ApiException = when (status) {
            401 -> ApiException(Kind.Unauthorized, status, message, code)
            in 400..499 -> ApiException(Kind.Rejected, status, message, code)
            else -> ApiException(Kind.Server, status, message, code)
        }

        /** Maps an HTTP error payload, branching off the backend's `error.code`. */
        fun fromBody(status: Int, body: String): ApiException {
            val code = Http.errorCode(body)
            // The whole body is checked too, so a marker outside error.code still yields
            // DailyLimit.
            if (isDailyLimit(code) || isDailyLimit(body)) {
                return ApiException(Kind.DailyLimit, 429, Http.errorMessage(body), code ?: DAILY_LIMIT)
            }
            val message = Http.errorMessage(body)
            // Details come from error.details first, then from a top-level details object.
            val details = (Http.parse(body) as? JsonObject)?.let { root ->
                (root.obj("error")?.obj("details") ?: root.obj("details"))
            }
            return from(status, message, code, creditDetails(details))
        }

        /** Transport failure. */
        fun network() = ApiException(Kind.Network, 0)

        /** A response whose body could not be used. */
        fun badResponse() = ApiException(Kind.Server, 502)
    }
}
