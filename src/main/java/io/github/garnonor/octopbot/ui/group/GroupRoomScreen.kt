/*
 * Draws a group chat room, where one person and several bots post into a shared timeline.
 * GroupRoomScreen reads the ready ServerBackend, the group summary and its member bots from the
 * AppViewModel. It gets a per-group GroupRoom and collects that room's state. It owns the draft
 * text and the info-sheet flag. Everything then goes to the stateless GroupRoomContent, which
 * shows live agent drafts, history, pending posts, @-mention suggestions and a floating Composer.
 * Sends, retries and info loading go back through the GroupRoom, and copying goes through the
 * shared clipboard helper.
 */
package io.github.garnonor.octopbot.ui.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.GroupRoom
import io.github.garnonor.octopbot.app.GroupRoomState
import io.github.garnonor.octopbot.app.SessionState
import io.github.garnonor.octopbot.character.BotCharacter
import io.github.garnonor.octopbot.character.GroupCharacter
import io.github.garnonor.octopbot.model.BotMotion
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.GroupDraft
import io.github.garnonor.octopbot.model.GroupMessage
import io.github.garnonor.octopbot.model.GroupSummary
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.model.Timeline
import io.github.garnonor.octopbot.net.Mentions
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.ui.chat.Composer
import io.github.garnonor.octopbot.ui.chat.MarkdownText
import io.github.garnonor.octopbot.ui.chat.TimeSeparator
import io.github.garnonor.octopbot.ui.chat.TypingDots
import io.github.garnonor.octopbot.ui.chat.rememberDictation
import io.github.garnonor.octopbot.ui.common.BackButton
import io.github.garnonor.octopbot.ui.common.BottomFade
import io.github.garnonor.octopbot.ui.common.TopBar
import io.github.garnonor.octopbot.ui.common.chatText
import io.github.garnonor.octopbot.ui.common.rememberHaptics
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import io.github.garnonor.octopbot.ui.theme.OctopTheme
import kotlinx.coroutines.launch

/** The shared room of a group: everyone's answers in one timeline. State
 *  lives in a per-group [GroupRoom]. */
@Composable
fun GroupRoomScreen(model: AppViewModel, groupId: String, onBack: () -> Unit) {
    // The session is collected first because the backend it carries is needed both to build the
    // room and to start dictation.
    val session by model.session.collectAsStateWithLifecycle()
    // The screen draws nothing unless the session is Ready and its backend is a ServerBackend. The
    // early return also skips every state holder declared below.
    val backend = (session as? SessionState.Ready)?.backend as? ServerBackend ?: return
    val groups by model.groups.collectAsStateWithLifecycle()
    val bots by model.bots.collectAsStateWithLifecycle()
    // If the group id is not in the current group list, the screen draws nothing rather than an
    // empty room.
    val summary = groups.firstOrNull { it.id == groupId } ?: return

    // The key "group-$groupId" gives each group its own GroupRoom in the ViewModel store. The
    // factory lambda runs only when no room exists for that key, so a later backend or model value
    // does not replace the one the room was built with.
    val room = viewModel<GroupRoom>(key = "group-$groupId") { GroupRoom(backend, groupId, model) }
    val state by room.state.collectAsStateWithLifecycle()

    // rememberSaveable keeps both the typed draft and the open info sheet across configuration
    // changes, such as a rotation.
    var draft by rememberSaveable { mutableStateOf("") }
    var showInfo by rememberSaveable { mutableStateOf(false) }

    // Members are resolved by id against the current bot list.
    val memberProfiles = summary.memberIds.mapNotNull { id -> bots.firstOrNull { it.id == id } }

    // Dictated text is appended to the draft with one space between them. For example, a draft of
    // "hi " plus "there" gives "hi there". An empty draft is dropped by the filter, so dictating
    // "there" alone gives "there" with no leading space.
    val dictation = model.voiceInput.rememberDictation(backend) { text ->
        draft = listOf(draft.trimEnd(), text).filter { it.isNotEmpty() }.joinToString(" ")
    }
    val haptics = rememberHaptics()
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    val copiedToast = stringResource(R.string.common_copied)
    // The haptic tap fires at once, while the clipboard write runs in a coroutine from this
    // screen's scope. The copied-label string is read here, during composition, because a
    // coroutine cannot call stringResource.
    fun copy(text: String) {
        haptics.tap()
        scope.launch { copyTextToClipboard(clipboard, text, model, copiedToast) }
    }

    // The draft is cleared, with a tap, only when room.send returns true, so a rejected send
    // leaves the text in place for editing. Every resolved member is offered as a possible mention
    // target.
    GroupRoomContent(
        group = summary,
        members = memberProfiles,
        state = state,
        draft = draft,
        onDraftChange = { draft = it },
        dictating = dictation.active,
        onDictate = dictation.toggle,
        onSend = {
            val mentions = memberProfiles.map { Mentions.Member(it.id, it.name) }
            if (room.send(draft, mentions)) {
                haptics.tap()
                draft = ""
            }
        },
        onBack = onBack,
        onInfo = {
            room.loadInfo()
            showInfo = true
        },
        onCopy = ::copy,
        onRetry = room::retry,
    )

    // The sheet reads the same room state, so it shows whatever goal and memory loadInfo has
    // produced, including nothing yet.
    if (showInfo) {
        GroupInfoSheet(summary, memberProfiles, state) { showInfo = false }
    }
}

/**
 * Takes all of its data and callbacks as parameters and holds only layout state of its own, which
 * lets the preview drive it with fixtures. onRetry defaults to a no-op.
 */
@Composable
fun GroupRoomContent(
    group: GroupSummary,
    members: List<BotProfile>,
    state: GroupRoomState,
    draft: String,
    onDraftChange: (String) -> Unit,
    dictating: Boolean,
    onDictate: () -> Unit,
    onSend: () -> Unit,
    onBack: () -> Unit,
    onInfo: () -> Unit,
    onCopy: (String) -> Unit,
    onRetry: (String) -> Unit = {},
) {
    val p = LocalPalette.current
    // Density converts the composer's measured pixel height into dp for the list padding and the
    // fade.
    val density = LocalDensity.current
    // How tall the floating Composer is this frame — measured below.
    var composerHeight by remember { mutableStateOf(96.dp) }

    // reverseLayout anchors the newest message at the composer: index 0 is
    // the bottom. The view scrolls back down whenever a message or a draft
    // arrives.
    val listState = rememberLazyListState()
    // Pending posts are split by their failed flag, so each pending id lands in exactly one of the
    // two sets.
    val failedIds = state.pending.filter { it.failed }.map { it.id }.toSet()
    val sendingIds = state.pending.filter { !it.failed }.map { it.id }.toSet()
    // Pending posts are shown as user lines after the history.
    val allUserMessages = state.messages + state.pending.map {
        // A pending post becomes a "user" GroupMessage with a null agentId. Its requestId is kept
        // so that a retry can resend it under the same request.
        GroupMessage(it.id, "user", null, it.text, it.createdAt, it.requestId)
    }
    // The separator flags are recomputed only when the merged list changes. They are indexed by
    // each message's oldest-first position.
    val times = remember(allUserMessages) { Timeline.separators(allUserMessages.map { it.createdAt }) }
    // The effect is keyed on counts, not on content. It scrolls to item 0, the bottom, when a
    // message, pending post or agent draft is added or removed, but not while a draft's text
    // merely grows.
    LaunchedEffect(allUserMessages.size, state.drafts.size) { listState.animateScrollToItem(0) }

    // From the head computation further down, the active query is the text after a trailing "@",
    // without the "@". Names match case-insensitively by prefix, and ids match by prefix with case
    // respected.
    val mentionQuery = Mentions.activeQuery(draft)
    val suggestions = if (mentionQuery == null) emptyList()
        else members.filter {
            it.name.startsWith(mentionQuery, ignoreCase = true) || it.id.startsWith(mentionQuery)
        }

    // The room spans the whole chat area; the floating Composer overlays it.
    Box(Modifier.fillMaxSize().imePadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                height = 64.dp,
                leading = { BackButton(onBack) },
                trailing = { IconButton(onInfo) { InfoIcon() } },
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The header avatar combines every resolved member's id and look into one
                        // group character.
                        GroupCharacter(members.map { it.id to it.look }, size = 30.dp)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                group.name,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // The count uses the resolved members, so member ids missing from the
                            // bot list are not counted.
                            Text(
                                pluralStringResource(
                                    R.plurals.groups_member_count, members.size, members.size,
                                ),
                                style = MaterialTheme.typography.labelSmall,
                                color = p.secondary,
                            )
                        }
                    }
                },
            )

            // With reverseLayout, item 0 is drawn at the bottom, which is why the drafts and the
            // messages are both fed in reversed order.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                reverseLayout = true,
                // The bottom gap clears the floating composer, whose height
                // is measured.
                contentPadding = PaddingValues(
                    start = 16.dp, end = 16.dp, top = 8.dp,
                    bottom = composerHeight + 12.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom),
            ) {
                // Each agent's words, flowing live — one block per agent.
                // Reversed because the list is: index 0 sits at the bottom.
                items(state.drafts.asReversed(), key = { "draft-${it.agentId}" }) { draft ->
                    val member = members.firstOrNull { it.id == draft.agentId }
                    // Drafts are always drawn as live, so their character animates. A draft whose
                    // text is still blank shows typing dots instead of words.
                    BotMessage(member, draft.agentId, draft.text, live = true)
                }
                // Message ids serve as list keys. LazyColumn rejects duplicate keys, so a pending
                // post's id must not equal a history message's id.
                itemsIndexed(allUserMessages.asReversed(), key = { _, it -> it.id }) { i, m ->
                    // Position in the oldest-first order that `times` follows.
                    val index = allUserMessages.lastIndex - i
                    // The separator and the bubble share one item, so they scroll and animate
                    // together.
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The getOrElse guard treats any index beyond the flag list as "no
                        // separator" rather than throwing.
                        if (times.getOrElse(index) { false }) TimeSeparator(m.createdAt)
                        val member = members.firstOrNull { it.id == m.agentId }
                        // Every line, whether user, error or bot, gets the long-press copy menu
                        // with its raw text.
                        CopyOnLongPress(m.text, onCopy) {
                            // "user" marks the person's own lines and "error" the room's error
                            // lines; every other role is drawn as a bot line.
                            when (m.role) {
                                "user" -> {
                                    // A failed post is never also drawn as sending, even if its id
                                    // were somehow in both sets.
                                    val failed = m.id in failedIds
                                    // Only non-failed pending ids count as sending. Lines from
                                    // history appear in neither set and are drawn at full opacity
                                    // with no retry.
                                    val sending = !failed && m.id in sendingIds
                                    // A retry sends the post again under its request id.
                                    UserMessage(m.text,
                                        sending = sending, failed = failed,
                                        onRetry = { m.requestId?.let(onRetry) })
                                }
                                "error" -> Text(
                                    m.text,
                                    Modifier.padding(start = 40.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.error,
                                )
                                // Only the newest line appears alive. A null agentId is passed as "".
                                else -> BotMessage(member, m.agentId ?: "", m.text, live = index == allUserMessages.lastIndex)
                            }
                        }
                    }
                }
            }
        }

        // Fades the list where it scrolls under the composer.
        BottomFade(composerHeight + 16.dp, Modifier.align(Alignment.BottomCenter))
        // onSizeChanged sits before the navigation-bar and 8dp padding in the chain, so the
        // measured height includes them. It also includes the suggestion strip when one shows,
        // which pushes the list's bottom padding and the fade up with it.
        Column(
            Modifier.align(Alignment.BottomCenter)
                .onSizeChanged { with(density) { composerHeight = it.height.toDp() } }
                .navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The strip exists only while a mention query is active and at least one member
            // matches it.
            if (suggestions.isNotEmpty()) {
                Column(
                    Modifier.padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(18.dp)).background(p.raised),
                ) {
                    // Every matching member gets one tappable row, in member order.
                    for (bot in suggestions) {
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable {
                                    // Swap the partial "@que" for the full name.
                                    val head = draft.dropLast(mentionQuery!!.length + 1)
                                    // The "@" plus the query is dropped from the end of the draft,
                                    // and the full name plus a space is appended. For example,
                                    // "hello @Re" has a query of length 2, so 3 characters are
                                    // dropped, giving "hello @Researcher ". This assumes the query
                                    // sits at the very end of the draft.
                                    onDraftChange("$head@${bot.name} ")
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            BotCharacter(bot.look, size = 26.dp, seed = bot.id)
                            Spacer(Modifier.width(10.dp))
                            Text(bot.name, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            }
            // Photos, stopping and streaming are all switched off here. Only text, dictation and
            // send are wired through.
            Composer(
                text = draft,
                onTextChange = onDraftChange,
                images = emptyList(),
                onRemoveImage = {},
                allowPhotos = false, // groups take no images
                dictating = dictating,
                placeholder = stringResource(R.string.groups_placeholder),
                onPickPhotos = {},
                onTakePhoto = {},
                onSend = onSend,
                onStop = {},
                onDictate = onDictate,
                streaming = false,
            )
        }
    }
}

/** Press-and-hold a bubble to copy its text, anywhere in the room. */
@Composable
private fun CopyOnLongPress(text: String, onCopy: (String) -> Unit, content: @Composable () -> Unit) {
    // Each wrapped line gets its own haptics and menu flag, so opening one menu never affects
    // another line.
    val haptics = rememberHaptics()
    var menu by remember { mutableStateOf(false) }
    // combinedClickable needs an onClick, so an empty one is given. Only the long press does
    // anything.
    Box(Modifier.combinedClickable(
        onClick = {},
        onLongClick = { haptics.longPress(); menu = true },
    )) {
        content()
        // The menu is anchored to the bubble's Box. Choosing Copy closes the menu before handing
        // the text to onCopy.
        DropdownMenu(menu, { menu = false }) {
            DropdownMenuItem(
                text = { CopyLabel() },
                onClick = { menu = false; onCopy(text) },
                leadingIcon = { Icon(Icons.Rounded.ContentCopy, null) },
            )
        }
    }
}

/** The info button's icon, opening the group's goal, members and memory. */
@Composable
private fun InfoIcon() {
    // The string doubles as the icon's content description for accessibility services.
    Icon(Icons.Rounded.Info, stringResource(R.string.groups_info))
}

/** The label of the copy menu item. */
@Composable
private fun CopyLabel() {
    // Kept as its own composable so the string lookup happens inside the menu item's text slot.
    Text(stringResource(R.string.common_copy))
}

/** A line the user typed in the group, right-aligned. Faded while it is
 *  being sent; offers a retry when it failed. */
@Composable
private fun UserMessage(
    text: String,
    sending: Boolean = false,
    failed: Boolean = false,
    onRetry: () -> Unit = {},
) {
    val p = LocalPalette.current
    // The 48dp start padding stops user bubbles from spanning the full width. End alignment keeps
    // them on the right.
    Column(Modifier.fillMaxWidth().padding(start = 48.dp), horizontalAlignment = Alignment.End) {
        // A post still in flight is drawn at 70% opacity. Sent and failed posts are drawn fully
        // opaque.
        Text(
            text,
            Modifier.alpha(if (sending) 0.7f else 1f).clip(RoundedCornerShape(20.dp))
                .background(p.surface).padding(horizontal = 16.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodyLarge.chatText(),
        )
        // A failed post gets a tappable "not sent" row beneath it that calls onRetry.
        if (failed) {
            Row(
                Modifier.padding(top = 4.dp).clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onRetry)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.groups_not_sent),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/** One agent's voice: their character beside their words. Words are rendered
 *  as Markdown; while nothing has arrived yet, typing dots hold the slot. */
@Composable
private fun BotMessage(bot: BotProfile?, agentId: String, text: String, live: Boolean) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // With no resolved profile, the character falls back to Look.fallback. The agentId still
        // seeds it, so each unknown agent keeps a consistent appearance.
        BotCharacter(
            look = bot?.look ?: Look.fallback,
            size = 30.dp,
            motion = if (live) BotMotion.Working else BotMotion.Idle,
            seed = agentId,
        )
        Spacer(Modifier.width(10.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The name falls back to the raw agentId, which is empty for a history line whose
            // agentId was null.
            Text(bot?.name ?: agentId, color = p.secondary, style = MaterialTheme.typography.labelLarge)
            // Blank text shows typing dots. This also applies to a history line whose text is
            // blank, not only to live drafts.
            if (text.isBlank()) TypingDots(Modifier.padding(top = 6.dp))
            else MarkdownText(text)
        }
    }
}

/** The group's goal, members and memory. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupInfoSheet(
    group: GroupSummary,
    members: List<BotProfile>,
    state: GroupRoomState,
    onDismiss: () -> Unit,
) {
    val p = LocalPalette.current
    // The sheet closes through onDismiss, which clears the screen's showInfo flag.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = p.surface, contentColor = p.text) {
        // The content scrolls on its own, so a long memory stays reachable. navigationBarsPadding
        // keeps the last lines clear of the system bar.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(group.name, style = MaterialTheme.typography.titleLarge)

            InfoTitle(stringResource(R.string.groups_goal))
            // A goal is shown as "title · status". Without one, the no-goal string appears.
            Text(
                state.goal?.let { "${it.title} · ${it.status}" }
                    ?: stringResource(R.string.groups_no_goal),
                style = MaterialTheme.typography.bodyLarge,
            )

            InfoTitle(stringResource(R.string.groups_members))
            // Only resolved members are listed, so unknown ids are left out, matching the header
            // count.
            for (bot in members) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BotCharacter(bot.look, size = 28.dp, seed = bot.id)
                    Spacer(Modifier.width(10.dp))
                    Text(bot.name, style = MaterialTheme.typography.bodyLarge)
                }
            }

            InfoTitle(stringResource(R.string.groups_memory))
            // Blank memory, including whitespace only, shows the empty-memory string. Otherwise
            // the memory is rendered as Markdown.
            if (state.memory.isBlank()) {
                Text(
                    stringResource(R.string.groups_memory_empty),
                    color = p.secondary,
                )
            } else {
                MarkdownText(state.memory)
            }
            // Adds space at the bottom so the last section does not sit against the sheet's edge.
            Spacer(Modifier.padding(bottom = 16.dp))
        }
    }
}

/**
 * A section heading in the secondary colour. Its 8dp top padding adds to the column's 10dp
 * spacing, setting sections apart from the line above.
 */
@Composable
private fun InfoTitle(text: String) {
    val p = LocalPalette.current
    Text(
        text,
        Modifier.padding(top = 8.dp),
        color = p.secondary,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Preview(showBackground = true)
@Composable
private fun GroupRoomPreview() {
    val fixtureChief = BotProfile("chief", "Chief", look = Look.chief, isChief = true)
    val fixtureResearcher = BotProfile("r1", "Researcher", look = Look("acorn", "violet"))
    OctopTheme(dark = true) {
        GroupRoomContent(
            group = GroupSummary("g", "Launch Team", "chief", listOf("chief", "r1")),
            members = listOf(fixtureChief, fixtureResearcher),
            state = GroupRoomState(
                messages = listOf(
                    GroupMessage("1", "user", null, "@Researcher what do users say about onboarding?", 0),
                    GroupMessage("2", "assistant", "r1", "Most feedback mentions the **sign-in step** being long.", 0),
                ),
                drafts = listOf(GroupDraft("chief", "Let's shorten it to one screen and")),
            ),
            draft = "@Re",
            onDraftChange = {}, dictating = false, onDictate = {},
            onSend = {}, onBack = {}, onInfo = {}, onCopy = {},
        )
    }
}
