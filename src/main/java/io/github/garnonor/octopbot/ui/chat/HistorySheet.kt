/*
 * Shows a modal bottom sheet that lists saved conversations in time sections, with a button to
 * start a new chat and a search field. The sheet keeps only the search text as its own state. That
 * text and the conversation list go to Timeline.group, and each resulting section is drawn as a
 * header followed by its rows. Opening, deleting, starting a new chat and dismissing are all
 * passed back to the caller through callbacks, and the sheet does not change the list itself. The
 * current conversation is found by comparing ids with currentId.
 */
package io.github.garnonor.octopbot.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.Timeline
import io.github.garnonor.octopbot.ui.common.SearchField
import io.github.garnonor.octopbot.ui.common.relativeTime
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import java.time.ZoneId

/**
 * The conversation history sheet: "New chat" at the top and a list grouped by time, searchable by
 * title, with the current conversation highlighted; tapping one continues it, and each can be
 * swiped left to delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistorySheet(
    conversations: List<ConversationSummary>,
    currentId: String?,
    onNewChat: () -> Unit,
    onOpen: (ConversationSummary) -> Unit,
    onDelete: (ConversationSummary) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalPalette.current
    // rememberSaveable keeps the typed search text through configuration changes such as rotation.
    // It starts empty, which shows every conversation.
    var query by rememberSaveable { mutableStateOf("") }
    // Remembered by (query, conversations), so it is not worked out again on every recomposition.
    val groups = remember(query, conversations) {
        // The clock is read only when query or conversations change. The "now" used for grouping
        // therefore stays fixed until then, so a sheet left open past midnight keeps its old
        // sections until the input changes.
        Timeline.group(conversations, query, System.currentTimeMillis(), ZoneId.systemDefault())
    }
    // skipPartiallyExpanded = false lets the sheet rest at a partial height before full expansion.
    // Closing only calls onDismiss, so the caller decides when the sheet leaves composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = palette.surface,
        contentColor = palette.text,
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.chat_history),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // clip comes before background so the fill takes the circle shape. clickable comes
                // before padding so the whole pill, padding included, takes taps.
                Row(
                    modifier = Modifier.clip(CircleShape).background(palette.text)
                        .clickable(onClick = onNewChat).padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description because the text label beside it already
                    // names the action.
                    Icon(Icons.Rounded.Edit, null, tint = palette.background)
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.chat_new), color = palette.background, style = MaterialTheme.typography.labelLarge)
                }
            }

            // Search: shown only when there are conversations.
            if (conversations.isNotEmpty()) {
                // This field is the only place query changes. When the list is empty the field is
                // hidden, but the last query stays in effect.
                SearchField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = stringResource(R.string.history_search),
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
                    container = palette.raised,
                )
            }

            // An empty result has two causes, told apart by conversations. With no conversations
            // at all, the drawer_empty text shows. With five conversations and a query matching
            // none, history_no_match shows instead.
            if (groups.isEmpty()) {
                Text(
                    stringResource(
                        if (conversations.isEmpty()) R.string.drawer_empty else R.string.history_no_match,
                    ),
                    color = palette.secondary,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                )
            }

            // The 560dp cap stops the sheet growing with the list. Past that height the LazyColumn
            // scrolls.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 560.dp)) {
                for ((section, items) in groups) {
                    // The section title
                    item(key = "section-${section.name}") {
                        Text(
                            stringResource(sectionTitle(section)),
                            color = palette.secondary,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier
                                .padding(start = 20.dp, top = 14.dp, bottom = 4.dp),
                        )
                    }
                    // Keying rows by id keeps each row's swipe state with its conversation when
                    // items are removed or move between sections. The same id appearing twice in
                    // groups would break the unique-key rule.
                    items(items.size, key = { items[it].id }) { i ->
                        val conversation = items[i]
                        ConversationRow(
                            summary = conversation,
                            selected = conversation.id == currentId,
                            onOpen = { onOpen(conversation) },
                            onDelete = { onDelete(conversation) },
                        )
                    }
                }
            }
        }
    }
}

/** The string resource of each section; the when is exhaustive, so a new section fails to compile. */
private fun sectionTitle(section: Timeline.Section): Int = when (section) {
    // This function maps each section enum value to its header string resource.
    Timeline.Section.Today -> R.string.history_today
    Timeline.Section.Yesterday -> R.string.history_yesterday
    Timeline.Section.Previous7Days -> R.string.history_week
    Timeline.Section.Earlier -> R.string.history_earlier
}

/** One conversation: highlighted when current, swiped left to delete, tapped to continue. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConversationRow(
    summary: ConversationSummary,
    selected: Boolean,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    val palette = LocalPalette.current
    // Only right-to-left swipes are enabled, and onDismiss checks the direction again before
    // deleting. The empty backgroundContent means nothing is drawn behind a row while it slides.
    SwipeToDismissBox(
        state = rememberSwipeToDismissBoxState(),
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
        backgroundContent = {},
        onDismiss = { if (it == SwipeToDismissBoxValue.EndToStart) onDelete() },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(if (selected) palette.raised else palette.surface)
                .clickable(onClick = onOpen)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A blank or whitespace-only title falls back to the "New chat" label. One line with
            // an ellipsis keeps long titles from pushing the trailing icon or time off the row.
            Text(
                summary.title.ifBlank { stringResource(R.string.chat_new) },
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            if (selected) {
                // Unlike the edit icon, the check carries a content description, because nothing
                // else tells accessibility services that this row is the current conversation.
                Icon(Icons.Rounded.Check, stringResource(R.string.history_current),
                    tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
            } else {
                // Secondary info on the right: the relative time, shown only for other conversations.
                summary.updatedAt?.let { ts ->
                    Text(relativeTime(ts), color = palette.secondary, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
