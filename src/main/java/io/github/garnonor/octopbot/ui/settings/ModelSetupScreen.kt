/*
 * Builds the phone-only setup page from three PhoneModels flows: own keys, local servers and the
 * current selection. Each flow is collected with lifecycle awareness, so the source cards and the
 * Start button recompose whenever the store changes. The two mode rows only set saveable flags.
 * The add-key and local-server dialogs are drawn after the page column so they sit over it, and
 * each clears its own flag on dismiss. A model chosen under a key goes to models.use in a
 * coroutine, while local servers pass their choice through LocalSourceCard.
 */
package io.github.garnonor.octopbot.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.net.PhoneModels
import io.github.garnonor.octopbot.net.PhoneSelection
import io.github.garnonor.octopbot.ui.common.BackButton
import io.github.garnonor.octopbot.ui.common.TopBar
import io.github.garnonor.octopbot.ui.common.TopBarTitle
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import kotlinx.coroutines.launch

/**
 * Phone-only setup: bring a model (an own API key or a local model server), choose which model to
 * use, then start. Start stays off until a phone-side model is chosen, since a phone-only session
 * has nothing else to answer with.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
fun ModelSetupScreen(
    models: PhoneModels,
    onBack: () -> Unit,
    onStart: () -> Unit,
) {
    // Tied to this composition, so a models.use call that is still running is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val keys by models.ownKeys.collectAsStateWithLifecycle()
    val local by models.local.collectAsStateWithLifecycle()
    val selection by models.selection.collectAsStateWithLifecycle()
    // hasModel is a plain getter (it unseals the key), so it is read again only when the pick changes.
    val ready = remember(selection) { models.hasModel }
    // rememberSaveable keeps an open dialog open across configuration changes such as rotation.
    var adding by rememberSaveable { mutableStateOf(false) }
    var connecting by rememberSaveable { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        TopBar(
            leading = { BackButton(onBack) },
            title = { TopBarTitle(stringResource(R.string.models_setup_title)) },
        )
        // weight(1f) gives the scrolling middle only the space left after the top bar and the
        // Start button, so the button stays on screen however long the list grows.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Text(
                stringResource(R.string.models_setup_body),
                style = MaterialTheme.typography.bodyLarge,
                color = LocalPalette.current.secondary,
                modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp),
            )
            // Both rows only set a flag; the matching dialog is shown at the end of this function.
            SettingsGroup(stringResource(R.string.models_setup_mode)) {
                row {
                    SettingRow(
                        title = stringResource(R.string.models_setup_keys),
                        detail = stringResource(R.string.models_setup_keys_note),
                        chevron = true,
                        onClick = { adding = true },
                    )
                }
                row {
                    SettingRow(
                        title = stringResource(R.string.models_setup_local),
                        detail = stringResource(R.string.models_setup_local_body),
                        chevron = true,
                        onClick = { connecting = true },
                    )
                }
            }
            // What has been brought so far, each with its models to choose from.
            if (keys.isNotEmpty() || local.isNotEmpty()) {
                SettingsGroup(stringResource(R.string.settings_model)) {
                    keys.forEach { key ->
                        row {
                            // A key counts as in use only when the selection is a Key source with
                            // this key's id. A local server with the same id never matches.
                            // Example: a selection of (Key, "a") marks key "a" and no other.
                            val inUse = selection?.source == PhoneSelection.Source.Key && selection?.id == key.id
                            // onRemove is null, so the card shows a spacer instead of a delete
                            // button, and keys cannot be removed from this page.
                            SourceCard(
                                logo = models.company(key),
                                title = key.name,
                                detail = key.keyHint,
                                inUse = inUse,
                                models = key.models,
                                selectedModel = selection?.model?.takeIf { inUse },
                                onUse = { choice -> scope.launch { models.use(key.id, choice) } },
                                onRemove = null,
                            )
                        }
                    }
                    local.forEach { server ->
                        row { LocalSourceCard(server, selection, models, onRemove = null) }
                    }
                }
            }
            // Lynxce's own models come with a Lynxce sign-in, which is back on the previous page.
            TextButton(onClick = onBack, modifier = Modifier.padding(top = 12.dp)) {
                Text(stringResource(R.string.models_setup_lynxce), color = SettingsLink)
            }
            Spacer(Modifier.height(16.dp))
        }
        // enabled follows ready, so Start stays greyed out until the current selection passes
        // hasModel.
        Button(
            onClick = onStart,
            enabled = ready,
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp)
                .height(48.dp),
        ) { Text(stringResource(R.string.models_setup_start)) }
    }

    if (adding) {
        // onChanged and onUsed do nothing here, because this page reads keys from the ownKeys flow
        // and not from the dialog's result.
        AddModelKeyDialog(store = models, onChanged = {}, onDismiss = { adding = false }, onUsed = {})
    }
    if (connecting) {
        LocalModelDialog(phone = models, onDismiss = { connecting = false })
    }
}
