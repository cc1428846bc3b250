/*
 * Shows the account's credit balance, a recharge button and a usage breakdown, all fed from
 * AppViewModel flows. CreditsScreen collects those flows, asks the model to refresh once on entry
 * and passes plain values and callbacks into the stateless Credits, which the preview also drives
 * directly. Refresh requests come from three places (entry, pull-down and the retry button) and
 * all go through refreshCredits. UsageSection picks what to show from how much usage data has
 * loaded, and every token figure passes through tokens() for fixed en-US digit grouping.
 */
package io.github.garnonor.octopbot.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.BalanceState
import io.github.garnonor.octopbot.app.UsageState
import io.github.garnonor.octopbot.net.ServerProtocol.UsageBucket
import io.github.garnonor.octopbot.net.ServerProtocol.UsageSummary
import io.github.garnonor.octopbot.ui.common.BackButton
import io.github.garnonor.octopbot.ui.common.BalanceText
import io.github.garnonor.octopbot.ui.common.TopBar
import io.github.garnonor.octopbot.ui.common.openCheckout
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import io.github.garnonor.octopbot.ui.theme.OctopTheme
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Balance + usage overview + recharge. Refreshes once on entry.
 */
@Composable
fun CreditsScreen(model: AppViewModel, onBack: () -> Unit) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen stops reading these flows while it is in the background.
    val balance by model.balance.collectAsStateWithLifecycle()
    val usage by model.usage.collectAsStateWithLifecycle()
    val creditsRefreshing by model.creditsRefreshing.collectAsStateWithLifecycle()
    val recharging by model.recharging.collectAsStateWithLifecycle()
    // The context is captured during composition so that the recharge callback, which may run
    // later, can still open checkout with it.
    val context = LocalContext.current
    // The Unit key means this runs once each time the screen enters composition, not on every
    // recomposition; leaving and returning triggers another refresh.
    LaunchedEffect(Unit) { model.refreshCredits() }
    // A null balance is mapped to Loading, so Credits never has to handle null there; usage stays
    // nullable, and null hides its whole section.
    Credits(
        balance = balance ?: BalanceState.Loading,
        usage = usage,
        refreshing = creditsRefreshing,
        recharging = recharging,
        onBack = onBack,
        onRefresh = { model.refreshCredits() },
        onRecharge = { model.recharge { openCheckout(context, it) } },
    )
}

/**
 * Stateless layout: everything it shows comes from parameters, and user actions only go out
 * through the callbacks.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
fun Credits(
    balance: BalanceState,
    usage: UsageState?,
    refreshing: Boolean,
    recharging: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRecharge: () -> Unit,
) {
    val palette = LocalPalette.current
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar(
            leading = { BackButton(onBack) },
            title = CreditsSlots.creditsTitle,
        )
        // Pulling down triggers onRefresh.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            // The content is vertically scrollable even when short, so drag gestures pass through
            // nested scrolling to PullToRefreshBox. The padding comes after verticalScroll, so it
            // scrolls with the content, and navigationBarsPadding keeps the footer clear of the
            // system navigation bar.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .navigationBarsPadding(),
            ) {
                // The balance card.
                Column(
                    modifier =
                        Modifier
                            .padding(top = 8.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(22.dp))
                            .background(palette.surface)
                            .padding(20.dp),
                ) {
                    Text(
                        text = stringResource(R.string.credits_balance_label),
                        style = MaterialTheme.typography.labelLarge,
                        color = palette.secondary,
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BalanceText(balance, style = MaterialTheme.typography.headlineLarge, format = { it })
                        Spacer(Modifier.width(6.dp))
                        // When the balance is Failed, the unit label is replaced by the failure
                        // text, so the row reads as an error next to whatever BalanceText renders
                        // for that state.
                        Text(
                            text =
                                stringResource(
                                    if (balance is BalanceState.Failed) {
                                        R.string.credits_balance_failed
                                    } else {
                                        R.string.credits_unit
                                    },
                                ),
                            style = MaterialTheme.typography.titleMedium,
                            color = palette.secondary,
                        )
                        if (balance is BalanceState.Failed) {
                            // Retry calls the same onRefresh as pulling down, so both paths share
                            // one refresh flow in the model.
                            TextButton(onClick = onRefresh) {
                                Text(
                                    stringResource(R.string.chat_retry),
                                    style = MaterialTheme.typography.labelLarge,
                                    maxLines = 1,
                                    softWrap = false,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    // The low-balance note appears only for a loaded Value flagged low; Loading
                    // and Failed never show it.
                    if (balance is BalanceState.Value && balance.low) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.credits_low_note),
                            style = MaterialTheme.typography.bodyMedium,
                            color = palette.secondary,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // Disabling the button while recharging blocks a second checkout request while
                    // one is in progress. The fixed 48dp height stops the button from changing
                    // size when its label is swapped for the spinner.
                    Button(
                        onClick = onRecharge,
                        enabled = !recharging,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = palette.text,
                                contentColor = palette.background,
                            ),
                    ) {
                        if (recharging) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = palette.secondary,
                            )
                        } else {
                            Text(
                                stringResource(R.string.credits_recharge),
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                }
                // When usage is null, the section is skipped entirely, but the footer is still
                // drawn.
                if (usage != null) UsageSection(usage)
                Text(
                    text = stringResource(R.string.credits_footer),
                    style = MaterialTheme.typography.bodySmall,
                    color = palette.secondary,
                    modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 32.dp),
                )
            }
        }
    }
}

/** The usage overview: group titles + thin dividers. */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun UsageSection(usage: UsageState) {
    val palette = LocalPalette.current
    Text(
        text = stringResource(R.string.credits_usage_title),
        style = MaterialTheme.typography.labelLarge,
        color = palette.secondary,
        modifier = Modifier.padding(start = 16.dp, top = 22.dp, bottom = 6.dp),
    )
    // Copying both groups into locals lets the null checks below smart-cast reliably, since
    // properties of another class may not be smart-castable.
    val byBot = usage.byBot
    val byModel = usage.byModel
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(palette.surface),
    ) {
        // Branch order matters. The spinner appears only while loading with nothing yet received;
        // if either group is already present during a reload, the else branch keeps showing that
        // data. The second branch therefore means both groups are missing and loading has stopped.
        when {
            // First load: a spinner as placeholder.
            usage.loading && byBot == null && byModel == null -> {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalArrangement = Arrangement.Center,
                ) { CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp) }
            }
            // Neither group has data: a single failure note.
            byBot == null && byModel == null -> {
                UsageNote(stringResource(R.string.credits_usage_failed))
            }
            else -> {
                // The summary takes either loaded group.
                val summary = byBot ?: byModel!!
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    UsageFigure(
                        label = stringResource(R.string.credits_usage_tokens),
                        value = tokens(summary.totalTokens),
                        modifier = Modifier.weight(1f),
                    )
                    UsageFigure(
                        label = stringResource(R.string.credits_usage_calls),
                        value = tokens(summary.modelCalls),
                        modifier = Modifier.weight(1f),
                    )
                }
                // A zero total and no buckets at all: the empty state.
                val noBuckets = byBot?.buckets.isNullOrEmpty() && byModel?.buckets.isNullOrEmpty()
                // The empty state needs both conditions. A zero total with one non-empty bucket
                // list still lists the buckets, and a non-zero total with no buckets falls through
                // to the per-group lists, each of which shows its own empty note.
                if (summary.totalTokens == 0L && noBuckets) {
                    Divider()
                    UsageNote(stringResource(R.string.credits_usage_empty))
                } else {
                    // Each loaded group lists its own buckets.
                    byBot?.let {
                        // Each non-null group emits its divider, title and rows in turn, so with
                        // both loaded the bot list always comes before the model list.
                        UsageBuckets(stringResource(R.string.credits_usage_by_bot), it.buckets)
                    }
                    byModel?.let {
                        UsageBuckets(stringResource(R.string.credits_usage_by_model), it.buckets)
                    }
                    // Partly failed to load: a failure note is added.
                    if (usage.failed) {
                        // The failure note is reached only when at least one group loaded, so here
                        // failed marks a partial load, and the note follows whatever did arrive.
                        Divider()
                        UsageNote(stringResource(R.string.credits_usage_failed))
                    }
                }
            }
        }
    }
}

/**
 * The 16dp start inset lines the divider up with the text padding, and the hairline colour at 60%
 * alpha keeps it faint against the surface.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun Divider() {
    val palette = LocalPalette.current
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        color = palette.hairline.copy(alpha = 0.6f),
    )
}

/**
 * The label sits above the value. The caller passes weight(1f) to both figures, so they split the
 * row into equal halves.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun UsageFigure(
    label: String,
    value: String,
    modifier: Modifier,
) {
    val palette = LocalPalette.current
    Column(modifier = modifier) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = palette.secondary)
        Text(value, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * This has no container of its own: the divider, title and rows go straight into the caller's
 * Column, so it relies on being called inside one.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun UsageBuckets(
    title: String,
    buckets: List<UsageBucket>,
) {
    val palette = LocalPalette.current
    Divider()
    Text(
        text = title,
        style = MaterialTheme.typography.labelLarge,
        color = palette.secondary,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 2.dp),
    )
    // An empty list shows the empty note and returns early, which also skips the trailing spacer.
    if (buckets.isEmpty()) {
        UsageNote(stringResource(R.string.credits_usage_empty))
        return
    }
    // Each bucket becomes one row. The label takes the weighted space and ellipsizes on one line,
    // so the count on the right always keeps its full width.
    buckets.forEach { bucket ->
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = bucket.label,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = tokens(bucket.totalTokens),
                style = MaterialTheme.typography.bodyLarge,
                color = palette.secondary,
            )
        }
    }
    Spacer(Modifier.height(6.dp))
}

/**
 * This is the shared note style for the loading-failed and empty messages, padded 16dp on every
 * side to match the row insets.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun UsageNote(text: String) {
    val palette = LocalPalette.current
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = palette.secondary,
        modifier = Modifier.padding(16.dp),
    )
}

/** Formats a token count with en-US thousands grouping. */
private fun tokens(value: Long): String {
    // The locale is fixed to US, so grouping always uses commas whatever the device locale. For
    // example, 1234567 formats as "1,234,567", and the trailing 0 in the pattern makes zero print
    // as "0" rather than an empty string.
    val symbols = DecimalFormatSymbols(Locale.US)
    return DecimalFormat("#,##0", symbols).format(value)
}

/**
 * This preview renders the dark theme with both usage groups loaded, so both bucket lists and the
 * figures row appear at once.
 */
@Preview
@Suppress("ktlint:standard:function-naming")
@Composable
private fun CreditsPreview() {
    val byBot =
        UsageSummary(
            totalTokens = 1_234_567,
            modelCalls = 321,
            buckets =
                listOf(
                    UsageBucket("chief", "Chief", 900_000),
                    UsageBucket("writer", "Writer", 334_567),
                ),
        )
    // This copies byBot's totals and swaps in a single bucket, so the figures row shows the same
    // numbers whichever group supplies the summary.
    val byModel =
        byBot.copy(buckets = listOf(UsageBucket("deepseek-v3", "deepseek-v3", 1_234_567)))
    OctopTheme(dark = true) {
        Credits(
            balance = BalanceState.Value(82.5),
            usage = UsageState(loading = false, byBot = byBot, byModel = byModel),
            refreshing = false,
            recharging = false,
            onBack = {},
            onRefresh = {},
            onRecharge = {},
        )
    }
}
