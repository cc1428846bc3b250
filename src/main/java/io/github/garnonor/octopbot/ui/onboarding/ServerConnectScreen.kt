/*
 * Runs a three-step Compose flow that connects the app to a bot server. The address is checked
 * locally, then probed over the network, and the probe's sign-in mode decides whether the sign-in
 * form or a dead-end message comes next. Step state lives in saveable locals of
 * ServerConnectScreen, so it survives recreation; the busy flag does not. Every submit path (the
 * button, IME Go on the address field, a submit from the sign-in fields) goes through next(),
 * which hands its suspend work to run(). run allows one step at a time through busy and turns
 * failures into errorMessage. A successful sign-in passes the resulting ServerBackend to
 * onConnected.
 */
package io.github.garnonor.octopbot.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.OctopApplication
import io.github.garnonor.octopbot.app.describe
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.net.ServerBackend.Companion.SignInMode
import io.github.garnonor.octopbot.net.ServerProtocol
import io.github.garnonor.octopbot.ui.common.BackButton
import io.github.garnonor.octopbot.ui.common.TopBar
import io.github.garnonor.octopbot.ui.common.TopBarTitle
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import io.github.garnonor.octopbot.ui.theme.OctopTheme
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Bot Server (server mode) connection: probe the address, then sign in.
 *
 * Step flow:
 *  1. The server's address (probed when submitted).
 *  2. Lynxce → a sign-in: account + password, or the account + a one-time
 *     code. An optional legacy-password field appears when the server also
 *     has a legacy account.
 *  3. Unsupported → a message; the only way forward is to go back to the
 *     address.
 */
@Composable
fun ServerConnectScreen(onBack: () -> Unit, onConnected: (ServerBackend) -> Unit) {
    val resources = LocalResources.current
    val context = LocalContext.current
    // The application context must be an OctopApplication. The store is fetched again only when
    // the context changes.
    val store = remember(context) { (context.applicationContext as OctopApplication).store }
    val scope = rememberCoroutineScope()

    var step by rememberSaveable { mutableStateOf(Step.Address) }
    var address by rememberSaveable { mutableStateOf("") }
    // The address as the probe reported it. It is shown as the heading on later steps and passed
    // to every sign-in and code request, so after the probe the typed address is no longer used
    // for networking.
    var base by rememberSaveable { mutableStateOf("") }
    // Set only by a probe: true when the mode is Lynxce with claimed false, and it adds the
    // unclaimed hint to the form.
    var unclaimed by rememberSaveable { mutableStateOf(false) }
    var multiTenant by rememberSaveable { mutableStateOf(false) }
    val lynxce = rememberLynxceSignInState()
    // True only when the probe mode equals SignInMode.Legacy. While true, the legacy-password
    // field is shown and must be non-empty before sign-in.
    var legacy by rememberSaveable { mutableStateOf(false) }
    var legacyPassword by rememberSaveable { mutableStateOf("") }
    // Not saved: a step in flight ends with the screen, so a recreated screen starts idle.
    var busy by remember { mutableStateOf(false) }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }

    val signInFocus = remember { FocusRequester() }
    // Prefill the last address the user reached.
    LaunchedEffect(Unit) {
        // The empty check keeps an address restored by rememberSaveable after recreation from
        // being overwritten by the stored one.
        if (address.isEmpty()) store.lastServer()?.let { address = it }
    }
    // Past the address step, move focus to the sign-in fields.
    LaunchedEffect(step) {
        // On the Unsupported step no sign-in fields are composed, so the requester is not attached
        // and requestFocus throws; runCatching drops that and focus simply stays put.
        if (step != Step.Address) runCatching { signInFocus.requestFocus() }
    }

    // Runs one step's work: ignored while busy, clears the error, and shows
    // the described failure if the work throws.
    fun run(
        describe: (Throwable) -> String = { resources.describe(it) },
        action: suspend () -> Unit,
    ) {
        // A second tap or Enter while a probe or sign-in is running is dropped, so at most one
        // step's work is in flight.
        if (busy) return
        busy = true
        errorMessage = null
        // This scope is cancelled when the screen leaves composition, which cancels any step in
        // flight.
        scope.launch {
            runCatching { action() }.onFailure {
                // A step cut off with the screen, as by a rotation, is no failure.
                if (it is CancellationException) throw it
                errorMessage = describe(it)
            }
            // Reached after success, a described failure, or an early return inside action.
            busy = false
        }
    }

    // Every step's primary action: the button, Enter on the address field,
    // or a submit from the sign-in fields.
    fun next() {
        when (step) {
            Step.Address -> {
                // Rejects an unusable address at once, without setting busy or touching the
                // network. The probe and the saved address both use the trimmed text.
                if (ServerProtocol.normalizeUrl(address) == null) {
                    errorMessage = resources.getString(R.string.server_address_invalid)
                    return
                }
                run {
                    val probe = ServerBackend.probe(address.trim())
                    // Runs only after the probe returns, so a probe that throws leaves the stored
                    // last server and all step state unchanged.
                    store.setLastServer(address.trim())
                    base = probe.base
                    // Both passwords are cleared on every successful probe, so nothing typed for
                    // one server is sent to the next one probed.
                    lynxce.password = ""
                    legacyPassword = ""
                    val mode = probe.mode
                    // For example, Lynxce with claimed false and cloud true sets unclaimed and
                    // multiTenant. Legacy sets only legacy and still leads to the Lynxce step.
                    // Only Unsupported leads to the message step.
                    unclaimed = mode is SignInMode.Lynxce && !mode.claimed
                    multiTenant = mode is SignInMode.Lynxce && mode.cloud
                    legacy = mode == SignInMode.Legacy
                    step = if (mode == SignInMode.Unsupported) Step.Unsupported else Step.Lynxce
                }
            }

            // On failure the sign-in state is told first, so it can react, and then the message
            // comes from describeLynxce rather than the default describe.
            Step.Lynxce -> run(
                describe = { failure ->
                    lynxce.signInFailed(failure)
                    resources.describeLynxce(failure, true)
                },
            ) {
                // Checked inside run, so an early return still clears the busy flag and shows no
                // error. The same checks as ctaEnabled, since the code field submits on its own.
                if (!lynxce.canSubmit || (legacy && legacyPassword.isEmpty())) return@run
                // The legacy password is sent only when the probe found a legacy account;
                // otherwise null is passed.
                val legacyPasswordOrNull = if (legacy) legacyPassword else null
                // useCode picks the one-time-code flow or the password flow. The account is
                // trimmed, but the password and code are passed as typed.
                val backend = if (lynxce.useCode) {
                    ServerBackend.signInWithLynxceCode(
                        base, lynxce.account.trim(), lynxce.code, store, legacyPasswordOrNull,
                    )
                } else {
                    ServerBackend.signInWithLynxce(
                        base, lynxce.account.trim(), lynxce.password, store, legacyPasswordOrNull,
                    )
                }
                // Called inside run, so busy stays true until onConnected returns.
                onConnected(backend)
            }

            // Nothing happens here; the button is already disabled on this step.
            Step.Unsupported -> {}
        }
    }

    // The address check is looser than next(). For example, "abc" enables the button and then gets
    // the invalid-address message inline, while "   " keeps the button disabled.
    val ctaEnabled = !busy && when (step) {
        Step.Address -> address.isNotBlank()
        Step.Lynxce -> lynxce.canSubmit && (!legacy || legacyPassword.isNotEmpty())
        Step.Unsupported -> false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
    ) {
        // Back from a later step returns to the address step and keeps the typed address. Only on
        // the address step does it leave the screen through onBack.
        TopBar(
            leading = {
                BackButton(onClick = {
                    if (step == Step.Address) onBack() else {
                        step = Step.Address
                        errorMessage = null
                    }
                })
            },
            title = { TopBarTitle(stringResource(R.string.server_title)) },
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (step) {
                Step.Address -> {
                    FormField(
                        value = address,
                        onValueChange = { address = it },
                        label = stringResource(R.string.server_address),
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Go,
                        onImeAction = ::next,
                        placeholder = stringResource(R.string.server_address_placeholder),
                        enabled = !busy,
                    )
                    Hint(stringResource(R.string.server_address_footer))
                }

                Step.Unsupported -> {
                    Text(
                        text = base,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Hint(stringResource(R.string.server_unsupported))
                }

                Step.Lynxce -> {
                    Text(
                        text = base,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The wording depends on whether the probe reported a cloud server.
                    Hint(
                        stringResource(
                            if (multiTenant) R.string.server_sign_in_lynxce_cloud
                            else R.string.server_sign_in_lynxce,
                        )
                    )
                    if (unclaimed) Hint(stringResource(R.string.server_unclaimed))
                    if (legacy) {
                        Hint(stringResource(R.string.server_legacy_hint))
                        FormField(
                            value = legacyPassword,
                            onValueChange = { legacyPassword = it },
                            label = stringResource(R.string.server_legacy_password),
                            isPassword = true,
                            enabled = !busy,
                        )
                    }
                    // This form receives and sets errorMessage itself, which is why the error text
                    // below is hidden on this step.
                    LynxceSignInFields(
                        state = lynxce,
                        busy = busy,
                        error = errorMessage,
                        onError = { errorMessage = it },
                        onRequestCode = { target ->
                            ServerBackend.requestLynxceCode(base, target.value)
                        },
                        onSubmit = ::next,
                        modifier = Modifier.focusRequester(signInFocus),
                        serverMessageFirst = true,
                    )
                    // Switching between password and code clears the shared error, so a message
                    // from one mode does not linger in the other.
                    LynxceModeSwitch(
                        state = lynxce,
                        busy = busy,
                        onSwitched = { errorMessage = null },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                }
            }

            // The sign-in fields render their own messages.
            if (step != Step.Lynxce) {
                // Only the Address and Unsupported steps show the error here.
                errorMessage?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        Button(
            onClick = ::next,
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp)
                .fillMaxWidth()
                .height(52.dp),
            enabled = ctaEnabled,
        ) {
            // While busy the button is also disabled, so the spinner just stands in for the label.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    // "Next" on the address step, the sign-in label otherwise.
                    stringResource(
                        if (step == Step.Address) R.string.server_next
                        else R.string.onboarding_sign_in
                    ),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/** What the next button does. */
private enum class Step {
    /** The user is entering their server's address. */
    Address,
    /** The server speaks Lynxce; the sign-in form. */
    Lynxce,
    /** The server offers no supported sign-in; a message. */
    Unsupported,
}

/**
 * A secondary-coloured line of text used for the footer, the server hints and the unsupported
 * message.
 */
@Composable
private fun Hint(text: String) {
    Text(
        text = text,
        color = LocalPalette.current.secondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Preview
@Composable
private fun ServerConnectPreview() {
    // The callbacks do nothing, so the preview shows the address step with no navigation.
    OctopTheme(dark = true) {
        ServerConnectScreen(onBack = {}, onConnected = {})
    }
}
