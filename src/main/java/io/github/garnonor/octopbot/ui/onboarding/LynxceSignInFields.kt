package io.github.garnonor.octopbot.ui.onboarding

import android.content.res.Resources
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.describe
import io.github.garnonor.octopbot.net.ApiException
import io.github.garnonor.octopbot.net.LynxceProtocol
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Seconds before another code can be requested. */
private const val RESEND_SECONDS = 60

/** Remember a [LynxceSignInState] that survives configuration changes. */
@Composable
fun rememberLynxceSignInState(): LynxceSignInState = rememberSaveable(saver = LynxceSignInState.Saver) {
    LynxceSignInState()
}

/**
 * Describes a Lynxce sign-in error. With [serverMessageFirst], a non-blank message of an
 * [ApiException] is returned as is; otherwise known code failures map to their own hints, and
 * everything else falls through to [describe].
 */
fun Resources.describeLynxce(error: Throwable, serverMessageFirst: Boolean = false): String {
    // A blank server message is skipped, so it falls through to the code-failure mapping below
    // instead of showing an empty error.
    if (serverMessageFirst) (error as? ApiException)?.message?.let { if (it.isNotBlank()) return it }
    return when (LynxceProtocol.codeFailure(error)) {
        LynxceProtocol.CodeFailure.InvalidCode -> getString(R.string.error_code_invalid)
        LynxceProtocol.CodeFailure.TooFrequent -> getString(R.string.error_code_too_frequent)
        null -> describe(error)
    }
}

/**
 * The Lynxce form body: account, then the credential field that [LynxceSignInState.useCode]
 * selects — a six-digit code with a resend countdown in code mode, a password field otherwise.
 *
 * [error] is shown below the fields; without one, [LynxceSignInState.info] is shown instead.
 */
@Composable
fun LynxceSignInFields(
    state: LynxceSignInState,
    busy: Boolean,
    error: String?,
    onError: (String?) -> Unit,
    onRequestCode: suspend (LynxceProtocol.Target) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    serverMessageFirst: Boolean = false,
) {
    val palette = LocalPalette.current
    // Captured here so the coroutine can resolve strings outside composition.
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    val codeFocus = remember { FocusRequester() }

    // Each decrement changes the key and restarts the effect, so one tick per run is enough.
    LaunchedEffect(state.secondsLeft) {
        // At zero no new tick is scheduled, so the countdown stops there.
        if (state.secondsLeft > 0) {
            delay(1_000)
            state.secondsLeft -= 1
        }
    }

    // Repeats the button's enabled checks, because a tap can arrive before a recomposition has
    // disabled the button. With no target it returns without showing anything.
    fun requestCode() {
        val target = state.target ?: return
        if (state.sending || busy || state.secondsLeft > 0) return
        // Set before launching so a second tap during the request is ignored. It is cleared after
        // either outcome.
        state.sending = true
        state.info = null
        // A new request clears the previous error, so a stale failure does not sit beside the new
        // status.
        onError(null)
        scope.launch {
            runCatching { onRequestCode(target) }
                .onSuccess {
                    state.sent = true
                    // The countdown starts only after a successful send, so a failed request can
                    // be retried at once.
                    state.secondsLeft = RESEND_SECONDS
                    state.info = resources.getString(R.string.onboarding_code_sent)
                    // Put the cursor where the code is going.
                    runCatching { codeFocus.requestFocus() }
                }
                .onFailure { onError(resources.describeLynxce(it, serverMessageFirst)) }
            // Runs after success and failure alike, because runCatching keeps the failure from
            // leaving the coroutine.
            state.sending = false
        }
    }

    FormField(
        value = state.account,
        onValueChange = { state.account = it },
        label = stringResource(R.string.onboarding_account),
        modifier = modifier,
        keyboardType = KeyboardType.Email,
        enabled = !busy,
    )

    // canRequest repeats the guards in requestCode, so the button's enabled state and its colour
    // match what a tap would do.
    if (state.useCode) {
        // The code field is tagged as a one-time code so autofill can offer received codes.
        val canRequest = state.target != null && !state.sending && !busy && state.secondsLeft == 0
        // Input is reduced to at most six ASCII digits, so pasting "12-34 567" stores "123456".
        // The form submits as soon as the code makes the state submittable, unless a request is
        // already busy.
        FormField(
            value = state.code,
            onValueChange = { typed ->
                state.code = typed.filter { it in '0'..'9' }.take(LynxceProtocol.CODE_LENGTH)
                if (!busy && state.canSubmit) onSubmit()
            },
            label = stringResource(R.string.onboarding_code),
            modifier = Modifier
                .focusRequester(codeFocus)
                .semantics { contentType = ContentType.SmsOtpCode },
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Go,
            onImeAction = onSubmit,
            enabled = !busy,
            trailing = {
                TextButton(
                    onClick = ::requestCode,
                    enabled = canRequest,
                    modifier = Modifier.padding(end = 4.dp),
                ) {
                    Text(
                        text = when {
                            // The countdown label wins over the resend label. After a send it
                            // reads from 60 down to 1 before resending is offered.
                            state.secondsLeft > 0 -> stringResource(R.string.onboarding_code_countdown, state.secondsLeft)
                            state.sent -> stringResource(R.string.onboarding_resend_code)
                            else -> stringResource(R.string.onboarding_get_code)
                        },
                        color = if (canRequest) palette.text else palette.secondary,
                    )
                }
            },
        )
    } else {
        FormField(
            value = state.password,
            onValueChange = { state.password = it },
            label = stringResource(R.string.onboarding_password),
            imeAction = ImeAction.Go,
            isPassword = true,
            onImeAction = onSubmit,
            enabled = !busy,
        )
    }

    // The error takes precedence over the informational message.
    if (error != null) {
        Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    } else {
        state.info?.let { Text(text = it, color = LocalPalette.current.secondary, style = MaterialTheme.typography.bodyMedium) }
    }
}

/**
 * The toggle between code and password sign-in, on its own so the caller can decide where it sits.
 */
@Composable
fun LynxceModeSwitch(
    state: LynxceSignInState,
    busy: Boolean,
    onSwitched: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Disabled while busy so the credential field cannot be swapped during a submission.
    TextButton(
        onClick = {
            state.useCode = !state.useCode
            // The previous mode's message no longer applies.
            state.info = null
            onSwitched()
        },
        modifier = modifier,
        enabled = !busy,
    ) {
        Text(
            text = stringResource(if (state.useCode) R.string.onboarding_use_password else R.string.onboarding_use_code),
            color = LocalPalette.current.text,
        )
    }
}
