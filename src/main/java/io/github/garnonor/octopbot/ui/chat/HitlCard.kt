/*
 * Renders a human-in-the-loop prompt from a HitlCardState as a single card: a header that folds
 * and unfolds the body, a scrollable body, and an action row. Question requests show one page at a
 * time, where each page is a pair of action index and question index resolved against the
 * request's actions. Approval requests list every action that has no questions. Picks, custom text
 * and paging all go through methods on the card state, and this code reads the results back on
 * recomposition. A remembered coroutine Job holds a pending auto-advance, and every manual pick,
 * Back or Next cancels it first.
 */
package io.github.garnonor.octopbot.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppLocale
import io.github.garnonor.octopbot.device.DeviceDecisions
import io.github.garnonor.octopbot.device.DevicePreview
import io.github.garnonor.octopbot.model.HitlAction
import io.github.garnonor.octopbot.model.HitlQuestion
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Human-in-the-loop card driven by [HitlCardState]: either paged questions or
 * an approval request, under a collapsible header and above an action row.
 */
@Composable
fun HitlCard(
    botName: String,
    card: HitlCardState,
    actions: HitlCardActions,
    modifier: Modifier = Modifier,
) {
    val p = LocalPalette.current
    val req = card.request
    val scope = rememberCoroutineScope()
    // Holds the auto-advance job across recompositions so that later taps can cancel it; jobs run
    // in the composition-bound scope above, so they are cancelled when the card leaves
    // composition.
    val advanceJob = remember { mutableStateOf<Job?>(null) }

    // Each page entry destructures into an action index and a question index. getOrNull yields
    // null when the page index is out of range, which leaves the body's question area empty and
    // makes the collapsed summary fall back to the action labels.
    val pageRef = card.pages.getOrNull(card.page)
    // This is null when the action has no questions or the question index is past the end of its
    // list.
    val question = pageRef?.let { (ai, qi) -> req.actions[ai].questions?.getOrNull(qi) }

    // When collapsed, the body and action row are not drawn, so the bottom padding drops to 0.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(p.surface)
            .border(1.dp, p.hairline, RoundedCornerShape(24.dp))
            .padding(bottom = if (card.collapsed) 0.dp else 12.dp),
    ) {
        // Header — tap to fold/unfold the body. The close X lives at the far
        // right for question prompts.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { card.collapsed = !card.collapsed }
                .padding(start = 16.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (req.isQuestion) Icons.AutoMirrored.Rounded.HelpOutline else Icons.Rounded.Shield,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            Column(
                Modifier
                    .weight(1f)
                    // Collapsed: tighter vertical padding.
                    .padding(vertical = if (card.collapsed) 10.dp else 14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (req.isQuestion) {
                            stringResource(R.string.hitl_question_title, botName)
                        } else {
                            stringResource(R.string.hitl_approval_title)
                        },
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The page counter appears only for question cards with more than one page.
                    // For example, page index 0 of 3 pages reads "1/3".
                    if (req.isQuestion && card.pages.size > 1) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "${card.page + 1}/${card.pages.size}",
                            color = p.secondary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                if (card.collapsed) {
                    // The collapsed summary prefers the current question's text; otherwise it
                    // joins every action label, so actions labelled "A" and "B" read "A, B".
                    Text(
                        text = question?.text ?: req.actions.joinToString(", ") { it.label },
                        color = p.secondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The content description names what a tap would do next: expand while collapsed,
            // collapse while expanded.
            Icon(
                imageVector = if (card.collapsed) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                contentDescription = stringResource(
                    if (card.collapsed) R.string.hitl_expand else R.string.hitl_collapse,
                ),
                modifier = Modifier.size(22.dp),
                tint = p.secondary,
            )
            // Only question cards get a close button; approval cards get a 10dp spacer instead, so
            // the chevron keeps some distance from the edge.
            if (req.isQuestion) {
                IconButton(
                    onClick = actions.onClose,
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = stringResource(R.string.common_close),
                        tint = p.secondary,
                    )
                }
            } else {
                Spacer(Modifier.width(10.dp))
            }
        }

        if (!card.collapsed) {
            // The 300dp height cap with vertical scroll keeps long questions or long details
            // inside the body instead of pushing the action row down.
            Column(
                Modifier
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (req.isQuestion) {
                    if (pageRef != null && question != null) {
                        // Keying on the page index makes each page a separate composition group,
                        // so state remembered inside QuestionBlock, including the text field's
                        // internal state, is not reused from the previous page.
                        key(card.page) {
                            val (ai, qi) = pageRef
                            QuestionBlock(
                                question = question,
                                card = card,
                                actionIndex = ai,
                                questionIndex = qi,
                                onPick = {
                                    // Any pick cancels a pending auto-advance; a
                                    // fresh single-select pick moves on to the next
                                    // page. Multi-select questions advance only on
                                    // explicit Next.
                                    advanceJob.value?.cancel()
                                    if (it && !question.multiSelect && !card.isLastPage) {
                                        // An auto-advance is started only when the tapped option
                                        // ended up selected, the question is single-select and
                                        // this is not the last page. For example, on page 2 of 3 a
                                        // single-select pick starts one; on page 3 nothing starts,
                                        // and Send is left for the user.
                                        advanceJob.value = scope.launch { advanceAfterDelay(card) }
                                    }
                                },
                            )
                        }
                    }
                } else {
                    req.actions.forEach { action ->
                        // A question-shaped action is resolved on a question page,
                        // never by the approval block.
                        if (action.questions == null) ApprovalBlock(action)
                    }
                }
            }
            Spacer(Modifier.size(12.dp))
            // Action row. A question card shows Back (only past the first
            // page), "You decide" and the advance button; an approval card
            // shows reject/cancel and approve.
            Row(
                Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (req.isQuestion) {
                    // Back also cancels any pending auto-advance before stepping back, so a queued
                    // advance cannot undo it.
                    if (card.page > 0) {
                        IconButton(
                            onClick = {
                                advanceJob.value?.cancel()
                                card.previous()
                            },
                            modifier = Modifier
                                .size(38.dp)
                                .clip(CircleShape)
                                .background(p.raised),
                        ) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null) }
                    }
                    // "You decide" appears on every question page and passes control to
                    // actions.onYouDecide without reading any answers.
                    Pill(stringResource(R.string.hitl_you_decide), filled = false, onClick = actions.onYouDecide)
                    Spacer(Modifier.weight(1f))
                    // On the last page the filled pill sends, enabled by card.hasAnswer; on
                    // earlier pages it is Next, enabled by card.pageAnswered for the current page
                    // only.
                    if (card.isLastPage) {
                        Pill(
                            stringResource(R.string.chat_send),
                            filled = true,
                            enabled = card.hasAnswer,
                            onClick = actions.onSend,
                        )
                    } else {
                        Pill(
                            stringResource(R.string.hitl_next),
                            filled = true,
                            enabled = card.pageAnswered,
                            onClick = { advanceJob.value?.cancel(); card.next() },
                        )
                    }
                } else {
                    // Actions that carry questions are left out, so reject and approve are judged
                    // only on the actions that ApprovalBlock shows.
                    val nonQuestion = req.actions.filter { it.questions == null }
                    // The card is treated as a device card only if there is at least one
                    // non-question action and every one of them passes DeviceDecisions.isDevice;
                    // an empty list gives false.
                    val device = nonQuestion.isNotEmpty() &&
                        nonQuestion.all { DeviceDecisions.isDevice(it) }
                    Spacer(Modifier.weight(1f))
                    // Reject appears only if no non-question action refuses "reject". If one
                    // action's allows("reject") is false, the pill is hidden. With no non-question
                    // actions, none() is true and the pill shows.
                    if (nonQuestion.none { it.questions == null && !it.allows("reject") }) {
                        Pill(
                            label = stringResource(if (device) R.string.common_cancel else R.string.hitl_reject),
                            filled = false,
                            onClick = actions.onReject,
                        )
                    }
                    // Device approvals name the button after the action: only
                    // calendar events are "added", anything else is "saved".
                    val approve = when {
                        // For example, when every device action is "device_calendar_create_event"
                        // the label is device_add; if even one other device action is present, the
                        // label is device_save.
                        !device -> R.string.hitl_approve
                        nonQuestion.any { it.name != "device_calendar_create_event" } ->
                            R.string.device_save
                        else -> R.string.device_add
                    }
                    Pill(stringResource(approve), filled = true, onClick = actions.onApprove)
                }
            }
        }
    }
}

/**
 * Draws one question: an optional upper-cased header, the question text, one tappable row per
 * option and a free-text field for a custom answer. The answer is read from card.answer for this
 * action and question pair. Its selected set holds option indices and its other field holds the
 * custom text, so every change goes through card.toggle or card.setOther and comes back on
 * recomposition.
 */
@Composable
private fun QuestionBlock(
    question: HitlQuestion,
    card: HitlCardState,
    actionIndex: Int,
    questionIndex: Int,
    onPick: (Boolean) -> Unit,
) {
    val p = LocalPalette.current
    val answer = card.answer(actionIndex, questionIndex)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        question.header?.let {
            Text(
                it.uppercase(),
                color = p.secondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(question.text, style = MaterialTheme.typography.bodyLarge)
        question.options.forEachIndexed { optionIndex, option ->
            val on = optionIndex in answer.selected
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (on) p.raised else p.background.copy(alpha = 0f))
                    .border(
                        1.dp,
                        if (on) MaterialTheme.colorScheme.primary else p.hairline,
                        RoundedCornerShape(14.dp),
                    )
                    .clickable {
                        // The answer is read again after toggle rather than reusing on, because on
                        // still holds the value from before the tap. onPick therefore gets true
                        // only when the option is now selected, and false when the tap cleared it.
                        card.toggle(actionIndex, questionIndex, optionIndex, question.multiSelect)
                        onPick(optionIndex in card.answer(actionIndex, questionIndex).selected)
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Multi-select questions use checkbox icons and single-select questions use filled
                // or outlined circles, each switching on the current selection.
                Icon(
                    when {
                        question.multiSelect && on -> Icons.Rounded.CheckBox
                        question.multiSelect -> Icons.Rounded.CheckBoxOutlineBlank
                        on -> Icons.Rounded.CheckCircle
                        else -> Icons.Outlined.Circle
                    },
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (on) MaterialTheme.colorScheme.primary else p.secondary,
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(option.label, style = MaterialTheme.typography.bodyMedium)
                    option.description?.let {
                        Text(it, color = p.secondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // Custom answer: a raised box with a placeholder prompt shown over
        // the text field while it is empty.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(p.raised)
                .padding(horizontal = 12.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // With no options the placeholder asks for the user's answer; with options it offers
            // "something else". Either way it is drawn only while the custom text is empty.
            if (answer.other.isEmpty()) {
                Text(
                    text = stringResource(
                        if (question.options.isEmpty()) R.string.hitl_your_answer
                        else R.string.hitl_something_else,
                    ),
                    color = p.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The field shows card state instead of local state, so text typed here persists when
            // the user leaves this page and returns.
            BasicTextField(
                value = answer.other,
                onValueChange = { card.setOther(actionIndex, questionIndex, it) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = p.text),
                maxLines = 4,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }
    }
}

/**
 * Shows one approval action: its label, an optional description, device preview rows when
 * DeviceDecisions.isDevice accepts the action, then each details entry as a raised key and value
 * box. Values use a monospace font and are cut at six lines.
 */
@Composable
private fun ApprovalBlock(action: HitlAction) {
    val p = LocalPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(action.label, style = MaterialTheme.typography.titleSmall)
        action.description?.let {
            Text(it, color = p.secondary, style = MaterialTheme.typography.bodyMedium)
        }
        if (DeviceDecisions.isDevice(action)) DeviceRows(action)
        action.details.forEach { (key, value) ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(p.raised)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text(key, color = p.secondary, style = MaterialTheme.typography.labelSmall)
                Text(
                    text = value,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    maxLines = 6,
                )
            }
        }
    }
}

@Composable
private fun DeviceRows(action: HitlAction) {
    // Build the preview rows once per payload.
    val rows = remember(action.args) {
        // The system zone and the app locale are passed in when the rows are built, and a change
        // to action.args triggers a rebuild.
        DevicePreview.rows(action.args, ZoneId.systemDefault(), AppLocale.current())
    }
    // Each row pairs a DevicePreview.Field with its text. The field picks the label in a fixed
    // 64dp column, and the value fills the rest of the row.
    rows.forEach { (field, value) ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(
                text = stringResource(
                    when (field) {
                        DevicePreview.Field.Title -> R.string.device_preview_title
                        DevicePreview.Field.Time -> R.string.device_preview_time
                        DevicePreview.Field.Location -> R.string.device_preview_location
                        DevicePreview.Field.Notes -> R.string.device_preview_notes
                        DevicePreview.Field.Alert -> R.string.device_preview_alert
                    },
                ),
                modifier = Modifier.width(64.dp),
                color = LocalPalette.current.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = if (field == DevicePreview.Field.Alert) {
                    stringResource(R.string.device_preview_alert_value, value)
                } else {
                    value
                },
                modifier = Modifier.weight(1f),
                style = if (field == DevicePreview.Field.Title) {
                    MaterialTheme.typography.bodyLarge
                } else {
                    MaterialTheme.typography.bodyMedium
                },
                maxLines = if (field == DevicePreview.Field.Notes) 4 else 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws a rounded text button. A filled pill swaps the palette's text and background colours, and
 * a disabled pill is drawn at 40% opacity.
 */
@Composable
private fun Pill(label: String, filled: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    val p = LocalPalette.current
    Text(
        text = label,
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(if (filled) p.text else p.raised)
            // `enabled` goes to `clickable` as well, so a dimmed pill also
            // ignores taps.
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        color = if (filled) p.background else p.text,
        style = MaterialTheme.typography.labelLarge,
    )
}
