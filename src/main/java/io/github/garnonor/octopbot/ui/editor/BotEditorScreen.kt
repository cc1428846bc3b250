/*
 * Builds the bot create-and-edit screen in Compose. BotEditorScreen finds the profile by id in the
 * view model's bot list, then passes BotEditor plain values and callbacks for save, delete, the
 * cloud computer panel and the activity link. BotEditor keeps the draft name, persona, shape and
 * color in saveable state and combines them into a Look. That Look drives the theme accent, the
 * preview character and the value handed to onSave. AdaptiveGrid lays out the shape and color
 * pickers, fitting as many fixed-gap columns as the width allows.
 */
package io.github.garnonor.octopbot.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.character.BotCharacter
import io.github.garnonor.octopbot.character.rememberCharacterLibrary
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.ui.common.TopBar
import io.github.garnonor.octopbot.ui.common.TopBarTitle
import io.github.garnonor.octopbot.ui.common.BackButton
import io.github.garnonor.octopbot.ui.common.accentOf
import io.github.garnonor.octopbot.ui.common.rememberHaptics
import io.github.garnonor.octopbot.ui.theme.OctopTheme
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import kotlinx.coroutines.launch

/** Looks up the bot being edited and owns the saving flag. */
@Composable
fun BotEditorScreen(
    model: AppViewModel, botId: String?, onBack: () -> Unit, onOpenActivity: (String) -> Unit = {},
) {
    // The bot list is collected with lifecycle awareness, so the lookup runs again whenever the
    // list changes; a null botId leaves bot null, which means a new bot.
    val bots by model.bots.collectAsStateWithLifecycle(); val bot = botId?.let { id -> bots.firstOrNull { it.id == id } }
    // When an id is given but no profile in the list matches, nothing is composed at all, and that
    // happens before any remembered state is created.
    if (botId != null && bot == null) return; val scope = rememberCoroutineScope()
    val saving = rememberSaveable { mutableStateOf(false) }
    // The saving flag is set before the coroutine starts and cleared after saveBot returns. Meanwhile
    // the Save button stays disabled, which blocks double submits, and rememberSaveable keeps the
    // flag across recreation. The editor is left only when the save succeeded.
    BotEditor(
        bot, saving.value, onBack,
        { n, p, l -> saving.value = true; scope.launch { saveBotAndFinish(model, bot, n, p, l, onBack, saving) } },
        { model.deleteBot(it) ; onBack() },
        model.cloudServer?.takeIf { bot != null }?.let { server -> @Composable { CloudComputerPanel(server, bot!!.id) } },
        bot?.takeIf { model.server != null }?.let { b -> { onOpenActivity(b.id) } }
    )
}

/**
 * Holds only the draft state and reports it outward: onSave gets the name, persona and resolved
 * Look. A null computer or onActivity hides that section entirely.
 */
@Composable
fun BotEditor(
    bot: BotProfile?,
    saving: Boolean,
    onCancel: () -> Unit,
    onSave: (String, String, Look) -> Unit,
    onDelete: (BotProfile) -> Unit,
    computer: (@Composable () -> Unit)? = null,
    onActivity: (() -> Unit)? = null,
) {
    val lib = rememberCharacterLibrary()
    val p = LocalPalette.current
    val haptics = rememberHaptics()
    // A remote bot is an existing profile that is not local; its name and persona cannot be edited
    // here, and its Save button does not depend on the name.
    val remote = bot != null && !bot.isLocal
    // Each draft value takes its initial value from the bot only on first composition and then
    // survives recreation; a later change to bot does not reset these fields.
    var name by rememberSaveable { mutableStateOf(bot?.name.orEmpty()) }
    var persona by rememberSaveable { mutableStateOf(bot?.systemPrompt.orEmpty()) }
    // A new bot starts as the "gumdrop" shape in "blue".
    var shape by rememberSaveable { mutableStateOf(bot?.look?.shape ?: "gumdrop") }
    var color by rememberSaveable { mutableStateOf(bot?.look?.color ?: "blue") }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    // The octop shape always uses the chief color, so shape "octop" with color "blue" gives
    // Look("octop", Look.chief.color). The chosen color stays in state and comes back when another
    // shape is picked.
    val look = Look(shape = shape, color = if (shape == "octop") Look.chief.color else color)
    // Local bots need a non-blank name, so a name of only spaces keeps Save disabled; remote bots
    // can always be saved.
    val canSave = remote || name.isNotBlank()
    // The chief profile draws its choices from lib.shapeIds; every other bot uses the keys of
    // lib.shapes.
    val shapes = if (bot?.isChief == true) lib.shapeIds else lib.shapes.keys.toList()
    OctopTheme(accent = look.accentOf()) {
        // imePadding shrinks the column while the keyboard is open, so the fields stay above it.
        Column(Modifier.fillMaxSize().imePadding()) {
            TopBar(
                leading = { BackButton(onCancel) },
                title = { TopBarTitle(stringResource(if (bot == null) R.string.bot_new else R.string.bot_edit_title)) },
                trailing = {
                    TextButton(
                        onClick = { onSave(name, persona, look) }, enabled = canSave && !saving,
                    ) {
                        Text("")
                    }
                },
            )
            // weight(1f) gives the scrolling body all the height below the top bar.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Column(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The seed is the bot id, or "new" for an unsaved bot.
                    BotCharacter(look, 132.dp, seed = bot?.id ?: "new")
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.clip(CircleShape).background(p.surface).clickable {
                            haptics.tap()
                            // Picks a random shape and color other than the current ones. With
                            // shapes [gumdrop, octop] and gumdrop selected, the result is always
                            // octop. If nothing else is left, randomOrNull gives null and the
                            // current value is kept.
                            shape = shapes.minus(shape).randomOrNull() ?: shape; color =
                                lib.inkIds.minus(color).randomOrNull() ?: color
                        }.padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.Shuffle, null, Modifier.size(18.dp), tint = p.secondary); Spacer(Modifier.width(6.dp));
                        Text(stringResource(R.string.bot_shuffle), style = MaterialTheme.typography.labelLarge)
                    }
                }
                // remote implies bot is non-null, so the bot!! in the else branch cannot fail.
                if (!remote) {
                    EditorField(name, { name = it }, stringResource(R.string.bot_name), stringResource(R.string.bot_name_placeholder))
                    EditorField(
                        persona,
                        { persona = it },
                        stringResource(R.string.bot_persona),
                        stringResource(R.string.bot_persona_placeholder),
                        false,
                    )
                } else Text(
                    bot!!.name,
                    Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.titleLarge
                )
                Section(stringResource(R.string.bot_shape))
                // Shape cells are at least 52dp wide with 8dp gaps.
                AdaptiveGrid(
                    shapes,
                    52.dp,
                    8.dp,
                ) { s, cell ->
                    val selected = s == shape
                    // The selected tile gets a raised fill and a primary-colored border; the
                    // others get a hairline border on a transparent background.
                    Box(
                        Modifier.size(cell).clip(RoundedCornerShape(14.dp))
                            .background(if (selected) p.raised else Color.Transparent)
                            .border(
                                1.5.dp,
                                if (selected) MaterialTheme.colorScheme.primary else p.hairline,
                                RoundedCornerShape(14.dp)
                            )
                            .clickable { shape = s }.semantics {
                                // A shape id with no entry in lib.shapes falls back to the label
                                // "Octopus"; the selected flag is also exposed to accessibility
                                // services.
                                contentDescription = lib.shapes[s]?.label ?: "Octopus"; this.selected = selected
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Each tile previews its shape in the current draft color, at 70% of the
                        // cell size.
                        BotCharacter(Look(s, if (s == "octop") Look.chief.color else color), cell * .7f, seed = s)
                    }
                }
                // The color picker is hidden for octop, because that shape ignores the chosen
                // color.
                if (shape != "octop") {
                    Section(stringResource(R.string.bot_color))
                    AdaptiveGrid(
                        lib.inkIds,
                        38.dp,
                        8.dp,
                    ) { ink, cell ->
                        val selected = ink == color
                        // "aurora" is drawn as a linear gradient through the second element of
                        // each lib.aurora pair, but only when that list is not empty; any other
                        // ink is a solid color picked for the current dark or light mode.
                        val brush =
                            if (ink == "aurora" && lib.aurora.isNotEmpty()) Brush.linearGradient(lib.aurora.map { it.second }) else SolidColor(
                                lib.ink(ink, isSystemInDarkTheme())
                            )
                        Box(Modifier.size(cell), contentAlignment = Alignment.Center) {
                            // The outer 2dp ring shows selection; 4dp of padding separates it from
                            // the filled swatch, which has its own hairline edge.
                            Box(
                                Modifier.size(36.dp).border(
                                    2.dp, if (selected) p.text else Color.Transparent, CircleShape
                                ).padding(4.dp).clip(CircleShape).background(brush).border(1.dp, p.hairline, CircleShape)
                                    .clickable { color = ink }.semantics {
                                        contentDescription = ink; this.selected = selected
                                    })
                        }
                    }
                }
                // BotEditorScreen passes onActivity only for an existing bot when model.server is
                // non-null.
                if (onActivity != null) Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(p.surface)
                        .clickable(onClick = onActivity).padding(horizontal = 16.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.History, null, Modifier.size(20.dp), tint = p.secondary); Spacer(Modifier.width(12.dp))
                    Text(
                        stringResource(R.string.profile_entry),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = p.secondary)
                }
                computer?.invoke()
                // Only existing local bots can be deleted; the tap just opens the confirmation
                // dialog.
                if (bot != null && bot.isLocal) {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(p.surface)
                            .clickable { confirmDelete = true }.padding(vertical = 15.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Rounded.Delete,
                            null,
                            Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.error
                        ); Spacer(Modifier.width(8.dp)); Text(
                        stringResource(R.string.bot_delete),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleSmall
                    )
                    }
                }
                Spacer(
                    Modifier.height(24.dp)
                )
            }
        }
        // Confirming clears the flag before calling onDelete. In BotEditorScreen that call deletes
        // the bot and navigates back.
        if (confirmDelete && bot != null) AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete(bot) }) {
                    Text(stringResource(R.string.bot_delete))
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("") } },
            text = { Text(stringResource(R.string.bot_delete_confirm, bot.name)) },
        )
    }
}

/**
 * Fills the width with equal square-ish cells, chunking items into rows; a short last row keeps
 * the same cell size and sits at the start.
 */
@Composable
private fun <T> AdaptiveGrid(
    items: List<T>, minSize: Dp, gap: Dp, content: @Composable (T, Dp) -> Unit
) = BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Each column needs minSize plus one gap, and the width gets one extra gap because the last
    // column has none. For 360dp, 52dp and 8dp that is 368 / 60 = 6.13, so 6 columns; maxOf keeps
    // at least one column when the width is narrower than minSize.
    val columns = maxOf(1, ((maxWidth + gap) / (minSize + gap)).toInt())
    // The width left after the gaps is shared evenly, so in the example above each cell is (360 −
    // 40) / 6 ≈ 53.3dp, never below minSize unless a single column is forced.
    val size = (maxWidth - gap * (columns - 1)) / columns
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        items.chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(gap)) { row.forEach { content(it, size) } }
        }
    }
}

@Composable private fun Section(title: String) = Text(
    title, Modifier.padding(top = 6.dp), color = LocalPalette.current.secondary, style = MaterialTheme.typography.titleSmall
)

/**
 * A single-line field grows to one line; a multi-line field shows 3 to 8 lines, as the persona
 * does.
 */
@Composable
private fun EditorField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String,
    singleLine: Boolean = true
) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(16.dp)
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else 8,
        minLines = if (singleLine) 1 else 3,
        shape = shape,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = p.surface,
            unfocusedContainerColor = p.surface,
            unfocusedBorderColor = p.hairline
        ),
    )
}

/**
 * Previews a new bot in dark theme, with no computer panel or activity row.
 */
@Preview
@Composable
private fun EditorPreview() {
    OctopTheme(dark = true) { BotEditor(null, false, {}, { _, _, _ -> }, {}) }
}
