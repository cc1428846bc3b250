/*
 * Shows a modal bottom sheet that collects a group name and a set of bots picked by tapping their
 * rows, then passes both to the caller's suspend onCreate. The selection is kept as a saveable
 * list of bot ids. The chosen profiles are rebuilt from the bots list on each recomposition, so
 * onCreate receives them in bots-list order rather than tap order. The Create button stays
 * disabled until the name has non-whitespace text and at least two listed bots are picked, and
 * also while a save is running. The sheet closes itself only when onCreate returns true.
 */
package io.github.garnonor.octopbot.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.character.BotCharacter
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.ui.common.accentOf
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import kotlinx.coroutines.launch

/**
 * Group builder: a name + bots picked with ticks – at least two bots
 * make a group.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewGroupSheet(
    bots: List<BotProfile>,
    onCreate: suspend (String, List<BotProfile>) -> Boolean,
    onDismiss: () -> Unit,
) {
    val palette = LocalPalette.current
    val scope = rememberCoroutineScope()
    var name by rememberSaveable { mutableStateOf("") }
    // Ids are kept rather than profiles, so the state stays a plain list of strings that
    // rememberSaveable can store without a custom Saver.
    var picked by rememberSaveable { mutableStateOf(listOf<String>()) }
    var saving by rememberSaveable { mutableStateOf(false) }
    // Picked ids with no matching bot are dropped. For example, picked = [b, a] with bots [a, b,
    // c] yields [a, b], so the order comes from bots.
    val members = bots.filter { it.id in picked }
    // A name of only spaces blocks creation even with three bots picked, and a single picked bot
    // blocks it even with a valid name.
    val canCreate = name.isNotBlank() && members.size >= 2

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = palette.surface,
        contentColor = palette.text,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.groups_new), Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge)
                TextButton(
                    onClick = {
                        saving = true
                        scope.launch {
                            // The name is passed exactly as typed; the isNotBlank check does not
                            // trim it.
                            val ok = onCreate(name, members)
                            // When onCreate returns false, the sheet stays open and keeps the name
                            // and selection so the user can try again.
                            if (ok) onDismiss()
                            // The flag is cleared after either result, which re-enables Create
                            // when the sheet is still showing.
                            saving = false
                        }
                    },
                    enabled = canCreate && !saving,
                ) { Text(stringResource(R.string.create)) }
            }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.groups_name)) },
                placeholder = { Text(stringResource(R.string.groups_name_placeholder)) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = palette.background,
                    unfocusedContainerColor = palette.background,
                    unfocusedBorderColor = palette.hairline,
                ),
            )
            Text(stringResource(R.string.groups_members),
                Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp),
                style = MaterialTheme.typography.labelLarge, color = palette.secondary)
            // The height cap makes a long bot list scroll inside the sheet instead of growing past
            // 420dp.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                // Rows are keyed by bot id, so ids must be unique within bots, since LazyColumn
                // rejects duplicate keys.
                items(bots, key = { it.id }) { bot ->
                    val selected = bot.id in picked
                    val accent = accentOf(bot.look)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping toggles membership. Because the add branch runs only
                                // when the id is absent, picked never holds the same id twice, and
                                // removal takes out its single entry.
                                picked = if (selected) picked - bot.id else picked + bot.id
                            }
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BotCharacter(look = bot.look, size = 34.dp, seed = bot.id)
                        Spacer(Modifier.width(12.dp))
                        Text(bot.name, Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The marker is a filled circle in the bot's accent colour when selected,
                        // and a hollow circle with a hairline border otherwise.
                        Box(
                            Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .background(if (selected) accent else Color.Transparent)
                                .border(1.5.dp, if (selected) accent else palette.hairline, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (selected) {
                                // The white check is drawn only on the accent fill, so it never
                                // appears against the transparent unselected circle.
                                Icon(Icons.Rounded.Check, null,
                                    Modifier.size(16.dp), tint = Color.White)
                            }
                        }
                    }
                }
            }
        }
    }
}
