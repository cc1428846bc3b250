/*
 * Draws the rows of a chat transcript. MessageRow sends each ChatMessage by role to a
 * right-aligned user bubble, a bot answer beside its character, or a centred note. A bot answer
 * stacks reasoning, tool steps, MarkdownText or typing dots, attachments, a failure notice and a
 * toolbar; its status and contents decide which of these appear. Message actions go out through
 * the MessageActions passed down, and its nullable members retry, recharge, balance and files hide
 * their controls when null. Fold state and the user bubble's menu flag live in remember state of
 * each row, while QueuedBubble and TypingDots are standalone pieces for messages still waiting.
 */
package io.github.garnonor.octopbot.ui.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.QueuedMessage
import io.github.garnonor.octopbot.app.creditScenarioMessage
import io.github.garnonor.octopbot.character.BotCharacter
import io.github.garnonor.octopbot.model.BotMotion
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.MessageRole
import io.github.garnonor.octopbot.model.MessageStatus
import io.github.garnonor.octopbot.model.ToolStep
import io.github.garnonor.octopbot.net.CreditScenario
import io.github.garnonor.octopbot.net.LynxceProtocol
import io.github.garnonor.octopbot.ui.common.BalanceText
import io.github.garnonor.octopbot.ui.common.chatText
import io.github.garnonor.octopbot.ui.common.rememberHaptics
import io.github.garnonor.octopbot.ui.common.relativeTime
import io.github.garnonor.octopbot.ui.theme.LocalPalette

/** The width cap of a message row, so lines stay readable on wide screens. */
internal val messageMaxWidth: Modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth()

/** Whether reasoning blocks open expanded; the chat screen provides the user's setting. */
internal val LocalExpandReasoning = staticCompositionLocalOf { false }

/** The time above a message that follows a pause, centred and quiet. */
@Composable
fun TimeSeparator(at: Long, modifier: Modifier = Modifier) {
    // Filling the width lets TextAlign.Center centre the time across the whole row.
    Text(
        relativeTime(at),
        modifier.fillMaxWidth().padding(vertical = 4.dp),
        color = LocalPalette.current.secondary,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
    )
}

/** One message, drawn by its role: the user's bubble, the bot's answer, or an app note. */
@Composable
internal fun MessageRow(message: ChatMessage, bot: BotProfile, motion: BotMotion, actions: MessageActions) {
    when (message.role) {
        MessageRole.User -> UserMessage(message, actions)
        MessageRole.Assistant -> BotMessage(message, bot, motion, actions)
        // Notes show their text as is, without Markdown, inset 24dp on both sides.
        MessageRole.Note -> Text(
            message.text,
            Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            color = LocalPalette.current.secondary,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/** The user's turn, right-aligned: its photos, then the text; a long press offers copy, edit, share. */
@Composable
private fun UserMessage(message: ChatMessage, actions: MessageActions) {
    val p = LocalPalette.current
    val haptics = rememberHaptics()
    // The open flag of the long-press menu, held per row.
    var menu by remember { mutableStateOf(false) }
    // The 48dp start padding keeps a bubble off the left edge, and End alignment pushes photos and
    // bubble to the right.
    Column(
        Modifier.fillMaxWidth().padding(start = 48.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (message.images.isNotEmpty()) {
            // Photos scroll sideways as 120dp cropped squares; a tap hands that photo's uri to
            // actions.openImage.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (uri in message.images) {
                    AsyncImage(
                        model = uri,
                        contentDescription = null,
                        modifier = Modifier
                            .size(120.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable { actions.openImage(uri) },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // The long-press menu hangs on the text bubble, so a message with photos and no text
        // offers no copy, edit or share.
        if (message.text.isNotEmpty()) {
            // The Box anchors the DropdownMenu to this bubble.
            Box {
                // The tap handler is empty; a long press gives haptic feedback and then opens the
                // menu.
                Text(
                    message.text,
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(p.surface)
                        .combinedClickable(onClick = {}, onLongClick = { haptics.longPress(); menu = true })
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    style = MaterialTheme.typography.bodyLarge.chatText(),
                )
                DropdownMenu(menu, { menu = false }) {
                    // Each entry first closes the menu through its dismiss lambda, then runs its
                    // action with the full message text.
                    MenuItem(Icons.Rounded.ContentCopy, stringResource(R.string.common_copy), { menu = false }) {
                        actions.copy(message.text)
                    }
                    MenuItem(Icons.Rounded.Edit, stringResource(R.string.chat_edit), { menu = false }) {
                        actions.edit(message.text)
                    }
                    MenuItem(Icons.Rounded.Share, stringResource(R.string.chat_share), { menu = false }) {
                        actions.share(message.text)
                    }
                }
            }
        }
    }
}

/**
 * The bot's answer beside its character: reasoning, tool steps, the Markdown text (typing dots
 * while nothing has arrived), files, a failure and, once finished, the action row.
 */
@Composable
private fun BotMessage(message: ChatMessage, bot: BotProfile, motion: BotMotion, actions: MessageActions) {
    // streaming decides the character's motion, the reasoning label, the typing dots, whether tool
    // steps count as running and whether the toolbar shows.
    val streaming = message.status == MessageStatus.Streaming
    // Top alignment keeps the character beside the first line of a long answer.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Only the answer being written moves with the chat's mood.
        BotCharacter(bot.look, size = 30.dp, motion = if (streaming) motion else BotMotion.Idle, seed = bot.id)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the content all the width left beside the 30dp character and its 10dp
        // spacer.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (message.thinking.isNotBlank()) {
                // The header reads as still thinking only while streaming and before any answer
                // text; once the first text arrives it switches to the past form.
                Reasoning(message.thinking, active = streaming && message.text.isEmpty())
            }
            if (message.tools.isNotEmpty()) ToolSteps(message.tools, streaming)
            // Blank text while streaming shows the dots; a finished answer with blank text shows
            // neither.
            if (message.text.isNotBlank()) {
                MarkdownText(message.text)
            } else if (streaming) {
                TypingDots(Modifier.padding(top = 8.dp, bottom = 4.dp))
            }
            // Copied to a local so that the null check below smart-casts it.
            val files = actions.files
            // The strip needs both attachments and a files handler; without the handler, the
            // message's attachments are not drawn.
            if (message.attachments.isNotEmpty() && files != null) AttachmentStrip(message.attachments, files)
            (message.status as? MessageStatus.Failed)?.let { FailedNotice(it, actions) }
            // Finished and failed answers both get the toolbar; a streaming one does not.
            if (!streaming) MessageToolbar(message, actions)
        }
    }
}

/** The chain of thought, folded under a "Thinking" / "Thought" header. */
@Composable
private fun Reasoning(text: String, active: Boolean) {
    val p = LocalPalette.current
    val expand = LocalExpandReasoning.current
    // The setting only seeds the initial value, so later changes to it do not fold or unfold
    // blocks already shown, and a tap flips only this block.
    var open by remember { mutableStateOf(expand) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.clip(RoundedCornerShape(8.dp)).clickable { open = !open }.padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Psychology, null, Modifier.size(16.dp), tint = p.secondary)
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(if (active) R.string.chat_thinking else R.string.chat_thought),
                color = p.secondary,
                style = MaterialTheme.typography.labelLarge,
            )
            Icon(
                if (open) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                null,
                Modifier.size(18.dp),
                tint = p.secondary,
            )
        }
        if (open) {
            // IntrinsicSize.Min lets the 2dp bar's fillMaxHeight match the height of the text.
            Row(Modifier.height(IntrinsicSize.Min)) {
                Box(Modifier.width(2.dp).fillMaxHeight().background(p.hairline))
                Spacer(Modifier.width(10.dp))
                Text(text, color = p.secondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** The tools the bot used: a summary line, unfolded while a step still runs or on a tap. */
@Composable
private fun ToolSteps(tools: List<ToolStep>, streaming: Boolean) {
    val p = LocalPalette.current
    var open by remember { mutableStateOf(false) }
    // A step counts as running only while the answer streams, so an unfinished step stops spinning
    // once streaming ends.
    val running = streaming && tools.any { !it.done }
    // Tools are counted by distinct name and steps by entry: search, search, read gives 2 tools
    // and 3 steps.
    val distinct = tools.map { it.name }.distinct().size
    // pluralStringResource picks the plural form by the count and also passes that count in as the
    // format argument.
    val toolsCount = pluralStringResource(R.plurals.chat_tools_count, distinct, distinct)
    val stepsCount = pluralStringResource(R.plurals.chat_steps_count, tools.size, tools.size)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.clip(RoundedCornerShape(8.dp)).clickable { open = !open }.padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header spins while any step runs and shows a static tool icon otherwise.
            if (running) {
                CircularProgressIndicator(Modifier.size(14.dp), color = p.secondary, strokeWidth = 1.5.dp)
            } else {
                Icon(Icons.Rounded.Build, null, Modifier.size(14.dp), tint = p.secondary)
            }
            Spacer(Modifier.width(6.dp))
            // The summary string joins the two plural phrases, one for tools and one for steps.
            Text(
                stringResource(R.string.chat_tools_summary, toolsCount, stepsCount),
                color = p.secondary,
                style = MaterialTheme.typography.labelLarge,
            )
            Icon(
                if (open) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                null,
                Modifier.size(18.dp),
                tint = p.secondary,
            )
        }
        // While running, the list shows whatever open says; once running ends it folds back unless
        // the user had opened it.
        if (open || running) {
            for (step in tools) {
                Row(Modifier.padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A step left unfinished when the answer ended counts as done.
                    val done = step.done || !streaming
                    if (done) {
                        Icon(Icons.Rounded.CheckCircle, null, Modifier.size(14.dp), tint = p.secondary)
                    } else {
                        CircularProgressIndicator(Modifier.size(12.dp), color = p.secondary, strokeWidth = 1.5.dp)
                    }
                    Spacer(Modifier.width(8.dp))
                    // weight with fill = false lets a long name shrink to leave room for the
                    // status label without stretching short names.
                    Text(step.name, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(if (done) R.string.chat_tool_done else R.string.chat_tool_running),
                        color = p.secondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/** Why the answer stopped: out of credits, the daily limit, or another failure. */
@Composable
private fun FailedNotice(failed: MessageStatus.Failed, actions: MessageActions) {
    when {
        // Credit stops win over the daily limit, which wins over a plain error; a credits flag
        // without a scenario still leads to CreditStop, with a null scenario.
        failed.credits || failed.creditScenario != null -> CreditStop(failed.creditScenario, actions)
        // The daily-limit card carries no extra content, only its text and the site link.
        failed.dailyLimit -> StopCard(
            title = stringResource(R.string.chat_limit_title),
            body = stringResource(R.string.chat_limit_body),
            site = stringResource(R.string.chat_limit_site_label),
        )
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Any other failure is shown inline as an error-coloured icon and text rather than as
            // a card.
            Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(6.dp))
            Text(
                when (failed.message) {
                    // With no message the generic failure text is used; any other message is shown
                    // exactly as received.
                    null -> stringResource(R.string.chat_failed)
                    // A code, not a text: the model provider has run out of balance.
                    "insufficient_balance" -> stringResource(R.string.error_provider_balance)
                    else -> failed.message
                },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** The credit stop: what ran out, the balance, recharge and, after a top-up, continue. */
@Composable
private fun CreditStop(scenario: CreditScenario?, actions: MessageActions) {
    // creditScenarioMessage is an extension on these Resources and turns the scenario into the
    // body text; with no scenario the generic credits body is used.
    val resources = LocalResources.current
    StopCard(
        title = stringResource(R.string.chat_credits_title),
        body = scenario?.let { resources.creditScenarioMessage(it) } ?: stringResource(R.string.chat_credits_body),
        site = stringResource(R.string.chat_credits_site_label),
    ) {
        // The balance line appears only when actions.balance is set.
        actions.balance?.let { balance ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.chat_credits_balance),
                    color = LocalPalette.current.secondary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.width(8.dp))
                // BalanceText draws the balance in labelLarge beside its label.
                BalanceText(balance, MaterialTheme.typography.labelLarge)
            }
        }
        // This hint line shows in every credit stop, with or without a balance or a scenario.
        Text(
            stringResource(R.string.chat_credits_first_hint),
            color = LocalPalette.current.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // The action row can end up empty when neither recharge nor retry applies.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val recharge = actions.recharge
            // The checkout is opened for the scenario that stopped; without one the site link serves.
            if (recharge != null && scenario != null) {
                // Disabled while actions.recharging is true, so it cannot be tapped again until
                // that flag clears.
                Button(onClick = { recharge(scenario) }, enabled = !actions.recharging) {
                    Text(stringResource(R.string.credits_recharge))
                }
            }
            // Continue appears whenever a retry action exists, with or without a scenario.
            actions.retry?.let { retry ->
                TextButton(onClick = retry) { Text(stringResource(R.string.chat_continue)) }
            }
        }
    }
}

/** A card in the answer for a stop the user can act on, ending with a link to the recharge site. */
@Composable
private fun StopCard(title: String, body: String, site: String, content: @Composable () -> Unit = {}) {
    val p = LocalPalette.current
    // Read during composition so the click lambda below can use it.
    val uriHandler = LocalUriHandler.current
    // A bordered card with 16dp corners and 8dp between the title, body, content and link.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(p.surface)
            .border(1.dp, p.hairline, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(body, color = p.secondary, style = MaterialTheme.typography.bodyMedium)
        // Caller content sits between the body and the site link.
        content()
        // The site link opens LynxceProtocol.RECHARGE_SITE through the URI handler, not through
        // MessageActions.
        Text(
            site,
            Modifier.clip(RoundedCornerShape(6.dp)).clickable { uriHandler.openUri(LynxceProtocol.RECHARGE_SITE) },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium.copy(textDecoration = TextDecoration.Underline),
        )
    }
}

/** Copy, read aloud or stop, share, and retry on the latest answer. */
@Composable
private fun MessageToolbar(message: ChatMessage, actions: MessageActions) {
    val tint = LocalPalette.current.secondary
    Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // Copy, read aloud and share need text; retry does not, so a failed answer with no text
        // still offers retry.
        if (message.text.isNotBlank()) {
            ToolbarButton(Icons.Rounded.ContentCopy, stringResource(R.string.common_copy), tint) {
                actions.copy(message.text)
            }
            // speaking is read from actions, not from the message, so while it is true every
            // toolbar built with these actions shows Stop in place of Read aloud.
            if (actions.speaking) {
                ToolbarButton(Icons.Rounded.Stop, stringResource(R.string.chat_stop_reading), tint, actions.stopReading)
            } else {
                ToolbarButton(Icons.AutoMirrored.Rounded.VolumeUp, stringResource(R.string.chat_read_aloud), tint) {
                    actions.readAloud(message)
                }
            }
            ToolbarButton(Icons.Rounded.Share, stringResource(R.string.chat_share), tint) {
                actions.share(message.text)
            }
        }
        // The retry button shows only when actions.retry is set.
        actions.retry?.let { ToolbarButton(Icons.Rounded.Refresh, stringResource(R.string.chat_retry), tint, it) }
    }
}

/**
 * The label doubles as the icon's content description, which is the only name these 32dp buttons
 * carry.
 */
@Composable
private fun ToolbarButton(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(17.dp), tint = tint)
    }
}

/** A menu entry that closes the menu before it acts. */
@Composable
private fun MenuItem(icon: ImageVector, label: String, dismiss: () -> Unit, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        onClick = {
            dismiss()
            onClick()
        },
        leadingIcon = { Icon(icon, null) },
    )
}

/** A message waiting for the current answer to finish: faded, with a way to withdraw it. */
@Composable
internal fun QueuedBubble(queued: QueuedMessage, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    // Laid out like a sent user message, with the same 48dp start inset and right alignment, but
    // dimmed.
    Column(
        modifier.padding(start = 48.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Queued photos are smaller 64dp thumbnails at 60% opacity, in a row that does not scroll
        // and does not open on tap.
        if (queued.images.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (image in queued.images) {
                    AsyncImage(
                        model = image.uri,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp).alpha(0.6f).clip(RoundedCornerShape(14.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        // The text bubble has the same shape and colour as a sent one, at 60% opacity.
        if (queued.text.isNotEmpty()) {
            Text(
                queued.text,
                Modifier
                    .alpha(0.6f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(p.surface)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                style = MaterialTheme.typography.bodyLarge.chatText(),
            )
        }
        // The status line pairs a clock icon and the queued label with a cancel link that calls
        // onCancel.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Schedule, null, Modifier.size(14.dp), tint = p.secondary)
            Spacer(Modifier.width(4.dp))
            Text(
                stringResource(R.string.chat_queued),
                color = p.secondary,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.width(8.dp))
            // The cancel link is the only part of a queued bubble that reacts to taps.
            Text(
                stringResource(R.string.chat_queued_cancel),
                Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onCancel).padding(4.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** Three dots pulsing one after another while an answer has not begun. */
@Composable
fun TypingDots(modifier: Modifier = Modifier) {
    val color = LocalPalette.current.secondary
    // One infinite transition drives all three dots, and each dot gets its own animated alpha.
    val transition = rememberInfiniteTransition(label = "typing")
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Dot i starts i*160 ms late, so the dots begin at 0, 160 and 320 ms; each fades from 0.25
        // to 1 in 500 ms and back again, a 1000 ms cycle.
        repeat(3) { i ->
            val alpha by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 500),
                    repeatMode = RepeatMode.Reverse,
                    initialStartOffset = StartOffset(i * 160),
                ),
                label = "dot$i",
            )
            // Applying alpha before clip and background fades the whole dot.
            Box(Modifier.size(7.dp).alpha(alpha).clip(CircleShape).background(color))
        }
    }
}
