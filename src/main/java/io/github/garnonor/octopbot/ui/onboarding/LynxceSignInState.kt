package io.github.garnonor.octopbot.ui.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import io.github.garnonor.octopbot.net.LynxceProtocol

/**
 * What the Lynxce sign-in form is holding on to: the countdown, the account being
 * typed, the code, and which sign-in mode is in use.
 *
 * The password is the exception: it is not part of the [Saver], so it is not kept
 * when the state is saved and restored. Everything else is.
 */
class LynxceSignInState(
    useCode: Boolean = true,
    account: String = "",
    code: String = "",
    sent: Boolean = false,
    secondsLeft: Int = 0,
    info: String? = null,
) {
    /** `true` → code sign-in, `false` → account + password. */
    var useCode by mutableStateOf(useCode)

    /**
     * The raw text as typed; target and accountMissing parse it on every read.
     */
    var account by mutableStateOf(account)

    /** Never saved: this mustn't outlive the process. */
    var password by mutableStateOf("")

    /** The verification code; cleared as soon as it is wrong so it has to be retyped. */
    var code by mutableStateOf(code)

    /** Whether a code has been sent. */
    var sent by mutableStateOf(sent)

    /** Seconds left on the countdown. */
    var secondsLeft by mutableIntStateOf(secondsLeft)

    /**
     * Not in the Saver; a restored form always starts with this false.
     */
    var sending by mutableStateOf(false)

    /** A non-error note shown with the form. */
    var info by mutableStateOf(info)

    /** [account] read as a sign-in target, or null if it isn't one. */
    val target: LynxceProtocol.Target? get() = LynxceProtocol.Target.of(account)

    /** Whether there is enough to press the button for the current mode. */
    val canSubmit: Boolean
        get() = if (useCode) target != null && LynxceProtocol.isValidCode(code)
                else account.isNotBlank() && password.isNotEmpty()

    /** Whether "this doesn't look like an account" should be shown yet. */
    val accountMissing: Boolean
        get() = if (useCode) target == null else account.isBlank()

    /**
     * Clears the info note. If the failure was the **code** being wrong, that code
     * is spent and is cleared as well.
     */
    fun signInFailed(error: Throwable) {
        info = null
        // Only in code mode, and only for an invalid code. Other failures leave the code in place
        // so it can be resent as is.
        if (useCode && LynxceProtocol.codeFailure(error) == LynxceProtocol.CodeFailure.InvalidCode) {
            code = ""
        }
    }

    companion object {
        /**
         * The list order is the format: restore reads by index, so a field added or moved must
         * change save and restore together. Password and sending are left out, so a restored form
         * has an empty password and is never mid-send.
         */
        val Saver: Saver<LynxceSignInState, Any> = listSaver(
            save = { listOf(it.useCode, it.account, it.code, it.sent, it.secondsLeft, it.info) },
            restore = {
                LynxceSignInState(
                    useCode = it[0] as Boolean,
                    account = it[1] as String,
                    code = it[2] as String,
                    sent = it[3] as Boolean,
                    secondsLeft = it[4] as Int,
                    info = it[5] as String?,
                )
            },
        )
    }
}
