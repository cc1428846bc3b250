/*
 * Turns failures into user-facing text drawn from Android string resources. Local-model failures
 * go to describeModelSource. API failures are checked in a fixed order: credit stop, provider
 * balance, daily limit, computer states, then the server's own message, with a fallback chosen by
 * the error's kind. Any other throwable reads as a network error. creditScenarioMessage picks a
 * template by scenario type and fills it with the formatted cost and balance.
 */
package io.github.garnonor.octopbot.app

import android.content.res.Resources
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.net.ApiException
import io.github.garnonor.octopbot.net.CreditScenario
import io.github.garnonor.octopbot.net.LynxceProtocol
import io.github.garnonor.octopbot.net.ModelSourceException
import io.github.garnonor.octopbot.net.creditScenario

/** Maps failures to user-facing text. */
fun Resources.describe(error: Throwable): String = when {
    error is ModelSourceException -> describeModelSource(error)

    // The order of these branches decides the text. Credits is tested before any code check, so a
    // Credits error carrying code "insufficient_balance" still gets credit wording.
    error is ApiException -> when {
        error.kind == ApiException.Kind.Credits -> {
            // Name the scenario that stopped, with its cost and the balance, when the gateway reports one.
            val scenario = creditScenario(error.code, error.details)
            // When creditScenario yields null, the generic credits string is used instead.
            scenario?.let { creditScenarioMessage(it) } ?: getString(R.string.error_credits)
        }
        // This matches on the code alone, whatever the error's kind.
        error.code == "insufficient_balance" -> getString(R.string.error_provider_balance)
        error.kind == ApiException.Kind.DailyLimit -> getString(R.string.error_daily_limit)
        // Computer states get their own messages.
        error.code == "BOT_COMPUTER_OFF" -> getString(R.string.computer_file_off)
        error.code == "BOT_COMPUTER_BUSY" -> getString(R.string.computer_busy)
        // A non-blank server message is shown word for word and wins over the kind-based texts
        // below. Those only apply when the message is null or blank.
        !error.message.isNullOrBlank() -> error.message!!
        else -> when (error.kind) {
            ApiException.Kind.Unauthorized -> getString(R.string.error_unauthorized)
            ApiException.Kind.Credits -> getString(R.string.error_credits)
            ApiException.Kind.DailyLimit -> getString(R.string.error_daily_limit)
            // Rejected and Server put the HTTP status into their format strings.
            ApiException.Kind.Rejected -> getString(R.string.error_rejected, error.status)
            ApiException.Kind.Network -> getString(R.string.error_network)
            ApiException.Kind.Server -> getString(R.string.error_server, error.status)
        }
    }

    else -> getString(R.string.error_network)
}

/** [Resources.describe] with the resources passed in. */
@JvmName("describeWith")
fun describe(resources: Resources, error: Throwable): String = resources.describe(error)

/** Maps a local-model failure to plain language. */
fun Resources.describeModelSource(error: ModelSourceException): String = when (error.reason) {
    ModelSourceException.Reason.InvalidKey -> getString(R.string.models_error_invalid_key)
    ModelSourceException.Reason.Unreachable -> getString(R.string.models_error_unreachable)
    ModelSourceException.Reason.KeyRejected -> getString(R.string.models_error_key_rejected)
    // listOfNotNull drops a null detail. The text is then the generic quota message alone;
    // otherwise the two parts are joined with one space.
    ModelSourceException.Reason.Quota -> listOfNotNull(
        getString(R.string.models_error_quota),
        // The vendor's detail, when present, follows the generic message.
        error.detail,
    ).joinToString(" ")
    ModelSourceException.Reason.BadUrl -> getString(R.string.models_error_url)
    ModelSourceException.Reason.NoModels -> getString(R.string.models_local_no_models)
    ModelSourceException.Reason.NoModel -> getString(R.string.models_error_no_model)
    ModelSourceException.Reason.Vendor -> getString(R.string.models_error_vendor, error.status)
    ModelSourceException.Reason.UnknownVendor -> getString(R.string.models_error_unknown_vendor)
    ModelSourceException.Reason.Limit -> getString(R.string.models_error_limit)
}

/** The assistant message for a credit stop the gateway reported. */
fun Resources.creditScenarioMessage(scenario: CreditScenario): String {
    // Any unrecognised type falls back to the paused template. Every template gets the need first
    // and the balance second.
    val template = when (scenario.type) {
        "computer" -> R.string.chat_credits_computer
        "text" -> R.string.chat_credits_text
        "image" -> R.string.chat_credits_image
        "video" -> R.string.chat_credits_video
        else -> R.string.chat_credits_paused
    }
    return getString(
        template,
        LynxceProtocol.formatCredits(scenario.need),
        LynxceProtocol.formatCredits(scenario.balance),
    )
}
