package io.github.garnonor.octopbot.ui.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.BalanceState
import io.github.garnonor.octopbot.net.ChatBackend
import io.github.garnonor.octopbot.net.DeviceBackend
import io.github.garnonor.octopbot.net.LynxceBackend
import io.github.garnonor.octopbot.net.LynxceProtocol
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.ui.theme.LocalPalette

/**
 * The account's display handle: the sign-in account name when known, otherwise the localized generic
 * fallback.
 */
@Composable
fun accountName(backend: ChatBackend): String = backend.accountName ?: stringResource(R.string.account_generic_name)

/**
 * The connection mode label, reflecting which backend is active — Lynxce signed-in, this device, or
 * a cloud server — otherwise the backend's own connection label.
 */
@Composable
fun modeLabel(backend: ChatBackend): String =
    when {
        // Type checks run top down: a Lynxce or device backend is labelled by type alone, and a
        // ServerBackend gets the fixed cloud label only when isCloud; otherwise it falls to else
        // and shows its connectionLabel.
        backend is LynxceBackend -> stringResource(R.string.mode_lynxce)
        backend is DeviceBackend -> stringResource(R.string.mode_device)
        backend is ServerBackend && backend.isCloud -> stringResource(R.string.mode_cloud)
        else -> backend.connectionLabel.orEmpty()
    }

/**
 * Overrides the caller's color whenever a Value reports low.
 */
val LowBalanceColor = Color(0xFFFF9F0A)

/**
 * Renders a [BalanceState]: a spinner while loading, an em-dash when failed, and the credits value
 * (low-balance amount tinted) otherwise. [style] carries each site's own size/weight. [format] wraps
 * the credits string: the default speaks the generic "X credits", while callers may pass their own
 * phrasing so the gating, em-dash failure, and low-balance colour stay shared.
 */
@Composable
fun BalanceText(
    state: BalanceState,
    style: TextStyle,
    color: Color = LocalPalette.current.text,
    format: @Composable (String) -> String = { stringResource(R.string.credits_amount, it) },
    modifier: Modifier = Modifier,
) {
    when (state) {
        // The spinner's diameter is the style's font size in dp, e.g. 14.sp at font scale 1.0
        // gives 14.dp, so it takes roughly the space of the text it replaces.
        BalanceState.Loading ->
            CircularProgressIndicator(
                modifier = modifier.size(with(LocalDensity.current) { style.fontSize.toDp() }),
                strokeWidth = 1.5.dp,
                color = LocalPalette.current.secondary,
            )
        // Failure ignores both color and format: it always shows a bare em-dash in the secondary
        // palette tone.
        BalanceState.Failed -> Text("—", style = style, color = LocalPalette.current.secondary, modifier = modifier)
        is BalanceState.Value ->
            Text(
                format(credits(state.credits)),
                style = style,
                color = if (state.low) LowBalanceColor else color,
                maxLines = 1,
                modifier = modifier,
            )
    }
}

/** One credits formatting seam: balance strings go through the bridge's canonical [LynxceProtocol.formatCredits]. */
fun credits(value: Double): String = LynxceProtocol.formatCredits(value)

/**
 * Open the payment [url] in a Custom Tab so the user can complete checkout and return to the app
 * without leaving it. Built here once so callers share one behaviour instead of duplicating the Tab
 * construction.
 */
fun openCheckout(
    context: Context,
    url: String,
) {
    val uri = Uri.parse(url)
    // Only ActivityNotFoundException from the Custom Tab triggers the fallback; any failure of the
    // fallback itself is swallowed, so nothing opens and nothing is thrown.
    try {
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, uri)
    } catch (e: ActivityNotFoundException) {
        // No browser available to host a Custom Tab — fall back to an external VIEW intent rather
        // than doing nothing.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }
}
