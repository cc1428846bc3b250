/*
 * Renders the model-source settings for either the phone or a server, depending on the key store
 * the view model gives for the current backend. It also holds the helpers the screen uses: a
 * full-page model picker, vendor marks and names, source cards and per-model rows. Phone state
 * comes from PhoneModels flows. A server's key list is loaded once per store into serverList and
 * mirrored to the view model through setServerKeys. Actions run in the screen's coroutine scope
 * through guarded, which hands failures to the view model. While the picker is open it replaces
 * the whole page and its dialogs.
 */
package io.github.garnonor.octopbot.ui.settings

import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.SessionState
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.net.DeviceBackend
import io.github.garnonor.octopbot.net.KeyModel
import io.github.garnonor.octopbot.net.KeyPlace
import io.github.garnonor.octopbot.net.LocalServer
import io.github.garnonor.octopbot.net.LynxceBackend
import io.github.garnonor.octopbot.net.OwnKey
import io.github.garnonor.octopbot.net.OwnKeyList
import io.github.garnonor.octopbot.net.PhoneModels
import io.github.garnonor.octopbot.net.PhoneSelection
import io.github.garnonor.octopbot.net.ServerModelKeys
import io.github.garnonor.octopbot.net.VendorCompany
import io.github.garnonor.octopbot.ui.common.BackButton
import io.github.garnonor.octopbot.ui.common.ConfirmDialog
import io.github.garnonor.octopbot.ui.common.TopBar
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Where the model comes from: Lynxce, the server's default, own API keys or (on the phone) local
 * model servers, and which model of them is in use.
 */
@Composable
fun ModelSourcesScreen(
    model: AppViewModel,
    onBack: () -> Unit,
    onOpenCredits: () -> Unit,
) {
    val session by model.session.collectAsStateWithLifecycle()
    // Only a Ready session has a backend; any other state gives null, and the remembered store
    // below follows that value.
    val backend = (session as? SessionState.Ready)?.backend
    // modelKeys builds a new server store on every read, so one is kept per backend.
    val store = remember(backend) { model.modelKeys } ?: return
    val onPhone = store.onPhone
    val phone = model.phoneModels
    val scope = rememberCoroutineScope()
    val ownKeys by phone.ownKeys.collectAsStateWithLifecycle()
    val selection by phone.selection.collectAsStateWithLifecycle()
    val local by phone.local.collectAsStateWithLifecycle()
    val models by model.models.collectAsStateWithLifecycle()
    val settings by model.settings.collectAsStateWithLifecycle()
    val serverKeys by model.serverKeys.collectAsStateWithLifecycle()
    // The server's list as this page last loaded or changed it.
    val serverList = remember(store) { mutableStateOf<OwnKeyList?>(null) }
    // Plain remember: these dialog and picker flags reset if the activity is recreated.
    var adding by remember { mutableStateOf(false) }
    var connecting by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    // Holds the key that is waiting for confirmation; a non-null value shows the remove dialog.
    var removing by remember { mutableStateOf<OwnKey?>(null) }
    var removingLocal by remember { mutableStateOf<LocalServer?>(null) }

    // Restarts whenever store changes. On a server it lists the keys once and writes the result
    // both to serverList and to the view model's serverKeys. On the phone nothing is fetched.
    LaunchedEffect(store) {
        if (!onPhone) model.guarded { store.list().also { serverList.value = it; model.setServerKeys(it) } }
    }
    // Phone keys are read straight from the phone store, which the flows above keep current.
    val phoneKeys = remember(ownKeys, selection) { phone.snapshot() }
    // On a server the page prefers the list it loaded itself and falls back to the view model's
    // serverKeys until that load ends. If both are null the key group shows neither the empty row
    // nor any key.
    val keys: OwnKeyList? = if (onPhone) phoneKeys else serverList.value ?: serverKeys
    // Phone lists need no push because their flows already update. For a server, every returned
    // list replaces the page copy and the shared copy together.
    val onChanged: (OwnKeyList) -> Unit = {
        if (!onPhone) {
            serverList.value = it
            model.setServerKeys(it)
        }
    }

    // While picking, BackHandler closes the picker instead of leaving the screen. The return after
    // ModelPicker skips the rest of the page and its dialogs.
    if (picking) {
        BackHandler { picking = false }
        // A pick stores the model id on the view model and closes the picker; null means automatic
        // choice.
        ModelPicker(
            models = models,
            selected = settings.model,
            onPick = {
                model.setModel(it)
                picking = false
            },
            onBack = { picking = false },
        )
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopBar(
            leading = { BackButton(onBack) },
            title = ModelSourcesSlots.settingsModelTitle,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
        ) {
            FooterText(stringResource(if (onPhone) R.string.models_body else R.string.models_body_server))

            // Lynxce: the account's own models, picked here or automatically.
            if (backend is LynxceBackend) {
                SettingsGroup(
                    stringResource(R.string.models_lynxce_title),
                    footer = { BillingLink(stringResource(R.string.models_lynxce_billing), onOpenCredits) },
                ) {
                    row {
                        SettingRow(
                            title = stringResource(R.string.models_lynxce_use),
                            detail = stringResource(R.string.models_lynxce_cloud),
                            onClick = { phone.useLynxce() },
                            trailing = { if (selection == null) InUseBadge() },
                        )
                    }
                    // The model row appears only once the model list holds at least one entry.
                    if (models.isNotEmpty()) {
                        row {
                            SettingRow(
                                title = stringResource(R.string.settings_model),
                                value = settings.model?.let { id -> models.find { it.id == id }?.name ?: id }
                                    ?: stringResource(R.string.models_lynxce_auto),
                                chevron = true,
                                onClick = { picking = true },
                            )
                        }
                    }
                }
            } else if (backend is DeviceBackend) {
                // Phone-only: Lynxce's models need a signed-in account.
                SettingsGroup(stringResource(R.string.models_lynxce_title)) {
                    row {
                        SettingRow(
                            title = stringResource(R.string.models_lynxce_sign_in),
                            detail = stringResource(R.string.models_lynxce_sign_in_body),
                            chevron = true,
                            onClick = model::switchAccount,
                        )
                    }
                }
            }

            // The server's default model, used while no own key is.
            if (store is ServerModelKeys) {
                SettingsGroup(
                    stringResource(R.string.models_server_title),
                    footer = {
                        FooterText(stringResource(R.string.models_server_body))
                        if (model.creditAccount != null) {
                            BillingLink(stringResource(R.string.models_server_billing), onOpenCredits)
                        }
                    },
                ) {
                    row {
                        SettingRow(
                            title = stringResource(R.string.models_server_default),
                            trailing = {
                                if (keys != null && keys.inUse == null) {
                                    InUseBadge()
                                } else {
                                    TextButton(
                                        onClick = {
                                            scope.launch { model.guarded { onChanged(store.leave()) } }
                                        },
                                    ) { Text(stringResource(R.string.models_server_use), color = SettingsLink) }
                                }
                            },
                        )
                    }
                }
            }

            // Own API keys.
            SettingsGroup(
                stringResource(R.string.models_keys_title),
                footer = {
                    FooterText(stringResource(keptNote(store.place)))
                    FooterText(stringResource(R.string.models_keys_billing))
                },
            ) {
                // Checks keys != null, so the empty row does not appear while a server list is
                // still loading.
                if (keys != null && keys.keys.isEmpty()) {
                    row {
                        SettingRow(
                            title = stringResource(R.string.models_keys_empty_title),
                            detail = stringResource(R.string.models_keys_empty_body),
                        )
                    }
                }
                keys?.let { list ->
                    list.keys.forEach { key ->
                        row {
                            // For phone and server alike, the list's inUse id decides which key is
                            // in use, and only that key is given the list's selectedModel.
                            val inUse = key.id == list.inUse
                            SourceCard(
                                logo = phone.company(key),
                                title = key.name,
                                detail = key.keyHint,
                                inUse = inUse,
                                models = key.models,
                                selectedModel = list.selectedModel.takeIf { inUse },
                                onUse = { choice ->
                                    scope.launch {
                                        model.guarded {
                                            // The action object is built from the store, key,
                                            // choice and place, then invoked at once inside
                                            // guarded, so a failure reaches the view model.
                                            ModelSourcesScreenUseKeyAction(store, key, choice, onPhone, model, serverList)()
                                        }
                                    }
                                },
                                onRemove = { removing = key },
                            )
                        }
                    }
                }
                // The add row is always last, even when the list is still loading.
                row {
                    SettingRow(
                        title = stringResource(R.string.models_keys_add),
                        color = SettingsLink,
                        onClick = { adding = true },
                    )
                }
            }

            // Local model servers, reached from the phone only.
            if (onPhone) {
                SettingsGroup(
                    stringResource(R.string.models_local_title),
                    footer = {
                        FooterText(stringResource(R.string.models_local_footer))
                        FooterText(stringResource(R.string.models_local_billing))
                    },
                ) {
                    // Each local server gets a delete button that only records the server for the
                    // confirm dialog below.
                    local.forEach { server ->
                        row { LocalSourceCard(server, selection, phone, onRemove = { removingLocal = server }) }
                    }
                    row {
                        SettingRow(
                            title = stringResource(R.string.models_local_add),
                            color = SettingsLink,
                            onClick = { connecting = true },
                        )
                    }
                }
            }

            FooterText(stringResource(if (onPhone) R.string.models_footer else R.string.models_footer_server))
            Spacer(Modifier.height(32.dp))
        }
    }

    // Opened from either branch with the same store; onUsed does nothing, and onChanged refreshes
    // only server lists.
    if (adding) {
        AddModelKeyDialog(store = store, onChanged = onChanged, onDismiss = { adding = false }, onUsed = {})
    }
    if (connecting) {
        LocalModelDialog(phone = phone, onDismiss = { connecting = false })
    }
    // The dialog stays up until onDismiss clears removing. onConfirm launches removeKeyAndRefresh
    // inside guarded with the same store and list holder the page uses.
    removing?.let { key ->
        ConfirmDialog(
            onDismiss = { removing = null },
            onConfirm = { scope.launch { model.guarded { removeKeyAndRefresh(store, key, onPhone, model, serverList) } } },
            confirm = ModelSourcesSlots.keysRemoveButton,
            dismiss = ModelSourcesSlots.cancelButton,
            title = ModelSourcesSlots.keysRemoveConfirmText,
        )
    }
    // Removing a local server calls the phone store directly, without the scope or guarded.
    removingLocal?.let { server ->
        ConfirmDialog(
            onDismiss = { removingLocal = null },
            onConfirm = { phone.removeLocal(server.id) },
            confirm = ModelSourcesSlots.keysRemoveButton,
            dismiss = ModelSourcesSlots.cancelButton,
            title = ModelSourcesSlots.localRemoveConfirmText,
        )
    }
}

/** Runs a model-source call; a failure goes to the view model, a cancellation goes on. */
private suspend fun AppViewModel.guarded(block: suspend () -> Unit) {
    // CancellationException is rethrown so a cancelled scope still stops its coroutine. Any other
    // Throwable, errors included, goes to failed and is not rethrown.
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        failed(t)
    }
}

/** Where a kept key lives, said under the keys. */
internal fun keptNote(place: KeyPlace): Int = when (place) {
    // The when has no else, so adding a KeyPlace value fails to compile until it gets a string
    // here.
    KeyPlace.Phone -> R.string.models_keys_kept_phone
    KeyPlace.Cloud -> R.string.models_keys_kept_cloud
    KeyPlace.Server -> R.string.models_keys_kept_server
}

/**
 * The model list as a full page: the auto row first (it picks null), then each model; the one in
 * use carries a check.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
fun ModelPicker(
    models: List<ModelOption>,
    selected: String?,
    onPick: (String?) -> Unit,
    onBack: () -> Unit,
) {
    val palette = LocalPalette.current
    // A leading null stands for the auto row, so index 0 is auto and index i is models[i - 1]. The
    // list is remembered per models list.
    val items: List<ModelOption?> = remember(models) { listOf(null) + models }
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar(
            leading = { BackButton(onBack) },
            title = SettingsSlots.modelTitle,
        )
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
        ) {
            item(content = SettingsSlots.spacer8)
            // The key lambda maps the auto row to the Int 0 and each model to its id, so a model
            // whose id is "0" does not clash with it. The content type is built from
            // ModelPickerNoContentType, which returns null for any item.
            items(
                count = items.size,
                key = ModelPickerKey({ it?.id ?: 0 }, items),
                contentType = ModelPickerContentType(ModelPickerNoContentType, items),
            ) { index ->
                ModelPickerItem(items, models, palette, onPick, selected, index)
            }
            // The fixed spacer and footer items around the list are not part of items, so they
            // take no key from it.
            item(content = SettingsSlots.modelFooter)
            item(content = SettingsSlots.spacer24)
        }
    }
}

/**
 * A vendor's mark: its bundled logo, or its initial in a circle for a vendor the app ships no
 * logo for (and for custom endpoints).
 */
@Composable
@Suppress("ktlint:standard:function-naming")
fun VendorLogo(id: String, size: Dp = 28.dp) {
    // Known vendor ids map to bundled drawables. Any other id, including a custom endpoint, falls
    // to null and gets the initial drawn below.
    val logo = when (id) {
        "aliyun" -> R.drawable.vendor_aliyun
        "gemini" -> R.drawable.vendor_gemini
        "groq" -> R.drawable.vendor_groq
        "iflytek" -> R.drawable.vendor_iflytek
        "kimi" -> R.drawable.vendor_kimi
        "lynxce" -> R.drawable.vendor_lynxce
        "mimo" -> R.drawable.vendor_mimo
        "minimax" -> R.drawable.vendor_minimax
        "modelscope" -> R.drawable.vendor_modelscope
        "ollama" -> R.drawable.vendor_ollama
        "openai" -> R.drawable.vendor_openai
        "opencode" -> R.drawable.vendor_opencode
        "openrouter" -> R.drawable.vendor_openrouter
        "siliconflow" -> R.drawable.vendor_siliconflow
        "tencent" -> R.drawable.vendor_tencent
        "volcengine" -> R.drawable.vendor_volcengine
        "zhipu" -> R.drawable.vendor_zhipu
        else -> null
    }
    if (logo != null) {
        Image(
            painter = painterResource(logo),
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(size / 4)),
        )
    } else {
        val palette = LocalPalette.current
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(palette.raised),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                id.take(1).uppercase(),
                color = palette.secondary,
                fontSize = (size.value * 0.45f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** The name string of a key vendor company, or null for a company the app has no name for. */
internal fun companyNameRes(id: String): Int? = when (id) {
    "aliyun" -> R.string.models_company_aliyun
    "deepseek" -> R.string.models_company_deepseek
    "gemini" -> R.string.models_company_gemini
    "groq" -> R.string.models_company_groq
    "iflytek" -> R.string.models_company_iflytek
    "kimi" -> R.string.models_company_kimi
    "mimo" -> R.string.models_company_mimo
    "minimax" -> R.string.models_company_minimax
    "modelscope" -> R.string.models_company_modelscope
    "openai" -> R.string.models_company_openai
    "opencode" -> R.string.models_company_opencode
    "openrouter" -> R.string.models_company_openrouter
    "siliconflow" -> R.string.models_company_siliconflow
    "tencent" -> R.string.models_company_tencent
    "volcengine" -> R.string.models_company_volcengine
    "zhipu" -> R.string.models_company_zhipu
    // CUSTOM maps to the short custom label. companyName returns the given name before it reaches
    // this case.
    VendorCompany.CUSTOM -> R.string.models_add_custom_short
    else -> null
}

/** A company's display name; a custom endpoint goes by the [name] it was given. */
internal fun companyName(company: String, name: String, resources: Resources): String = when {
    // A custom endpoint always uses its given name. A listed id uses its string resource. An
    // unlisted id falls back to the given name as well.
    company == VendorCompany.CUSTOM -> name
    else -> companyNameRes(company)?.let(resources::getString) ?: name
}

/** The "in use" mark on a source. */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun InUseBadge() {
    // Accent-coloured text on the same accent at 14% alpha, in a rounded pill.
    val palette = LocalPalette.current
    Text(
        stringResource(R.string.models_in_use),
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(palette.accent.copy(alpha = 0.14f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = palette.accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A billing note that leads to the credits page. */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun BillingLink(text: String, onOpenCredits: () -> Unit) {
    // padding comes before clickable, so the tap area covers the text only and not the margin
    // around it.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = SettingsLink,
        modifier = Modifier
            .padding(start = 16.dp, top = 6.dp, end = 16.dp)
            .clickable(onClick = onOpenCredits),
    )
}

/**
 * One key or local server: its mark, name and detail, an optional remove button, then a row per
 * model; a tap on a model puts it to use.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun SourceCard(
    logo: String,
    title: String,
    detail: String,
    inUse: Boolean,
    models: List<KeyModel>,
    selectedModel: String?,
    onUse: (String) -> Unit,
    onRemove: (() -> Unit)?,
) {
    val palette = LocalPalette.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VendorLogo(logo, size = 28.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The title ends in an ellipsis when it overflows; the detail is cut to one line
                // without one.
                Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(detail, style = MaterialTheme.typography.bodySmall, color = palette.secondary, maxLines = 1)
            }
            if (inUse) InUseBadge()
            // Without onRemove, a 12.dp spacer keeps the badge off the card's edge.
            if (onRemove != null) {
                IconButton(onClick = onRemove) {
                    Icon(
                        Icons.Rounded.Delete,
                        contentDescription = stringResource(R.string.models_keys_remove),
                        tint = palette.secondary,
                    )
                }
            } else {
                Spacer(Modifier.width(12.dp))
            }
        }
        // A row is checked when its id equals selectedModel. Callers pass null unless the card is
        // in use, so a card not in use shows no check.
        models.forEach { option ->
            ModelChoiceRow(option.label, option.id == selectedModel, onClick = { onUse(option.id) })
        }
        Spacer(Modifier.height(6.dp))
    }
}

/** A local server's [SourceCard]; its models are in use while the phone's [selection] is this server. */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun LocalSourceCard(
    server: LocalServer,
    selection: PhoneSelection?,
    phone: PhoneModels,
    onRemove: (() -> Unit)?,
) {
    // Both source and id must match. Once the first comparison is true, selection is known to be
    // non-null, so selection.id needs no safe call.
    val inUse = selection?.source == PhoneSelection.Source.Local && selection.id == server.id
    SourceCard(
        logo = "ollama",
        title = server.name,
        detail = server.host,
        inUse = inUse,
        models = server.models,
        selectedModel = selection?.model?.takeIf { inUse },
        onUse = { choice -> phone.useLocal(server.id, choice) },
        onRemove = onRemove,
    )
}

/** One model under a source: the check when it is the one in use, else the "use" link. */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun ModelChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !selected, onClick = onClick)
            .padding(start = 56.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The check and the use link share the trailing slot, so exactly one of them shows per
        // row.
        if (selected) {
            ModelSourcesSlots.checkIcon()
        } else {
            Text(stringResource(R.string.models_keys_use), style = MaterialTheme.typography.bodyMedium, color = SettingsLink)
        }
    }
}
