/*
 * Runs the two full-screen flows for adding a model source: a key flow that picks a vendor,
 * verifies an entered key through ModelKeyStore and then picks one of its models, and a
 * local-server flow that connects to an address through PhoneModels and picks one of that server's
 * models. Each dialog keeps its state in remembered MutableState holders and passes them to plain
 * functions, which move the step, the form and the error by writing to those holders. Network work
 * goes through launchBusy, which sets busy and clears error before it launches and stores any
 * failure in error as text. The key flow goes from Pick to Key to Done, and each step's private
 * composable draws from the shared states. StepButtons, ChoiceRow and the other small pieces give
 * all the steps the same look.
 */
package io.github.garnonor.octopbot.ui.settings

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.describe
import io.github.garnonor.octopbot.app.describeModelSource
import io.github.garnonor.octopbot.net.KeyPlace
import io.github.garnonor.octopbot.net.LocalServer
import io.github.garnonor.octopbot.net.ModelKeyStore
import io.github.garnonor.octopbot.net.ModelSourceException
import io.github.garnonor.octopbot.net.NewOwnKey
import io.github.garnonor.octopbot.net.OwnKey
import io.github.garnonor.octopbot.net.OwnKeyList
import io.github.garnonor.octopbot.net.PhoneModels
import io.github.garnonor.octopbot.net.VendorCatalog
import io.github.garnonor.octopbot.net.VendorCompany
import io.github.garnonor.octopbot.ui.common.TopBar
import io.github.garnonor.octopbot.ui.common.TopBarTitle
import io.github.garnonor.octopbot.ui.common.openCheckout
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The add-key flow as a full-screen dialog: pick a vendor, enter (and verify) the key, then pick
 * which of the key's models to use. [store] decides where the key is kept; [onChanged] receives
 * the key list after each change.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun AddModelKeyDialog(
    store: ModelKeyStore,
    onChanged: (OwnKeyList) -> Unit,
    onDismiss: () -> Unit,
    onUsed: () -> Unit,
) {
    // Tied to the dialog's composition, so work launched in it is cancelled when the dialog leaves
    // the screen; launchBusy rethrows that cancellation instead of showing it as an error.
    val scope = rememberCoroutineScope()
    // Read here, inside composition, because the catalog load and the save and use functions run
    // outside it and still need resources to word their errors.
    val resources = LocalResources.current
    // Null until a vendor is picked; addModelKeyDialogChoose sets it before it moves the step to
    // Key.
    val chosen = remember { mutableStateOf<VendorCompany?>(null) }
    // Holds the chosen plan's id, or the vendor's own id when it has no plans; a save sends it as
    // the vendor of a non-custom key.
    val planId = remember { mutableStateOf("") }
    val apiKey = remember { mutableStateOf("") }
    val baseUrl = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    // One error slot serves every step; picking a vendor, going back and each launchBusy start are
    // the points that clear it.
    val error = remember { mutableStateOf<String?>(null) }
    // Starts at Pick; the shown code moves it to Key on a vendor pick, back to Pick on Back, and
    // to Done only after a save succeeds.
    val step = remember { mutableStateOf(AddStep.Pick) }
    val busy = remember { mutableStateOf(false) }
    // Set only by a successful save; the Done step reads the new key and its models from it.
    val added = remember { mutableStateOf<OwnKey?>(null) }
    // Empty means no model is chosen, which turns Use off; a save fills it with the key's first
    // model id, or leaves it empty when the key lists none.
    val modelId = remember { mutableStateOf("") }
    // Loads the catalog once per store and starts again if store changes; on failure the catalog
    // stays null and the message goes into error, which PickVendor then shows instead of a
    // spinner.
    val catalog by produceState<VendorCatalog?>(null, store) {
        value = try {
            store.vendors()
        } catch (e: CancellationException) {
            // Cancellation is passed on, so closing the dialog during the load is not reported as
            // a load error.
            throw e
        } catch (t: Throwable) {
            error.value = resources.describe(t)
            null
        }
    }

    FullScreenDialog(onDismiss) {
        // The close icon dismisses at every step; a key saved before then stays saved and listed.
        TopBar(
            leading = { IconButton(onClick = onDismiss, content = ModelSourcesSlots.closeIcon) },
            title = { TopBarTitle(stringResource(R.string.models_add_title)) },
        )
        // Takes the height left under the top bar and scrolls, with padding for the keyboard and
        // the navigation bar so the lower fields and buttons stay reachable.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .imePadding()
                .navigationBarsPadding(),
        ) {
            when (step.value) {
                // Tile taps and list taps get actions built the same way from the same form
                // states.
                AddStep.Pick -> PickVendor(
                    catalog = catalog,
                    error = error.value,
                    onFeatured = AddModelKeyChooseAction(chosen, planId, apiKey, baseUrl, label, error, step),
                    onOther = AddModelKeyChooseAction(chosen, planId, apiKey, baseUrl, label, error, step),
                )
                // Chosen is always set before the step becomes Key; if it were null, this step
                // would draw nothing.
                AddStep.Key -> chosen.value?.let { company ->
                    val custom = company.id == VendorCompany.CUSTOM
                    // A key is always needed, and a custom endpoint also needs its address; the
                    // name is optional. For a custom company with key "abc" and a blank address
                    // this is false, so Verify stays off.
                    val canSave = apiKey.value.isNotBlank() && (!custom || baseUrl.value.isNotBlank())
                    EnterKey(
                        company = company,
                        custom = custom,
                        place = store.place,
                        planId = planId,
                        apiKey = apiKey,
                        baseUrl = baseUrl,
                        label = label,
                        error = error.value,
                        busy = busy.value,
                        canSave = canSave,
                        onBack = {
                            error.value = null
                            step.value = AddStep.Pick
                        },
                        onSave = AddModelKeySaveAction(
                            canSave, custom, scope, chosen, busy, error, apiKey, label, baseUrl, planId,
                            store, onChanged, added, modelId, step, resources,
                        ),
                        onSaveFromKeyboard = AddModelKeySaveAction(
                            canSave, custom, scope, chosen, busy, error, apiKey, label, baseUrl, planId,
                            store, onChanged, added, modelId, step, resources,
                        ),
                    )
                }
                // Reached only after a save has set added, so the new key and its models are there
                // to show.
                AddStep.Done -> added.value?.let { key ->
                    ChooseKeyModel(
                        key = key,
                        place = store.place,
                        modelId = modelId,
                        error = error.value,
                        busy = busy.value,
                        onLater = onDismiss,
                        onUse = AddModelKeyUseAction(
                            scope, added, modelId, busy, error, store, onChanged, onDismiss, onUsed, resources,
                        ),
                    )
                }
            }
        }
    }
}

/** Vendor picked: start the key step for it with a fresh form and its preferred plan. */
internal fun addModelKeyDialogChoose(
    chosen: MutableState<VendorCompany?>,
    planId: MutableState<String>,
    apiKey: MutableState<String>,
    baseUrl: MutableState<String>,
    label: MutableState<String>,
    error: MutableState<String?>,
    step: MutableState<AddStep>,
    vendor: VendorCompany,
) {
    // Set before the step changes, so the Key step's let on chosen finds the company.
    chosen.value = vendor
    // group() puts the preferred plan first; a custom endpoint has no plans.
    planId.value = vendor.plans.firstOrNull()?.id ?: vendor.id
    // The key, address and name are cleared so that nothing typed for an earlier vendor carries
    // over into this one.
    apiKey.value = ""
    baseUrl.value = ""
    label.value = ""
    // Drops any message from the vendor step or from an earlier attempt as the new form opens.
    error.value = null
    step.value = AddStep.Key
}

/**
 * Verifies and keeps the entered key: a custom endpoint goes as "custom" with its address and
 * name, a vendor key as the chosen plan. On success the key's first model is preselected and the
 * flow moves on to choosing the model.
 */
internal fun addModelKeyDialogSave(
    canSave: Boolean,
    custom: Boolean,
    scope: CoroutineScope,
    chosen: MutableState<VendorCompany?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    apiKey: MutableState<String>,
    label: MutableState<String>,
    baseUrl: MutableState<String>,
    planId: MutableState<String>,
    store: ModelKeyStore,
    onChanged: (OwnKeyList) -> Unit,
    added: MutableState<OwnKey?>,
    modelId: MutableState<String>,
    step: MutableState<AddStep>,
    resources: Resources,
) {
    // Returns without doing anything for an incomplete form, while a request is running, or when
    // no vendor is set, so a repeated tap during verification starts nothing.
    if (!canSave || busy.value || chosen.value == null) return
    launchBusy(scope, busy, error, { resources.describe(it) }) {
        // The key is trimmed, so "  abc " is sent as "abc". A custom endpoint sends the custom id
        // with its trimmed address and name; a vendor key sends the plan id with no name or
        // address.
        val key = store.add(
            NewOwnKey(
                vendor = if (custom) VendorCompany.CUSTOM else planId.value,
                apiKey = apiKey.value.trim(),
                name = if (custom) label.value.trim() else null,
                baseUrl = if (custom) baseUrl.value.trim() else null,
            ),
        )
        // Reached only after add returns, so a failed verification leaves the Key step and its
        // form as they were, with the message in error.
        added.value = key
        // Preselects the first model; a key with no models leaves this empty, and Use stays off.
        modelId.value = key.models.firstOrNull()?.id.orEmpty()
        // The outer list is refreshed before the step changes, so the key is already listed even
        // if the user then picks Later.
        onChanged(store.list())
        step.value = AddStep.Done
    }
}

/** Puts the chosen model of the key just added to use, then closes the dialog. */
internal fun addModelKeyDialogUseModel(
    scope: CoroutineScope,
    added: MutableState<OwnKey?>,
    modelId: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    store: ModelKeyStore,
    onChanged: (OwnKeyList) -> Unit,
    onDismiss: () -> Unit,
    onUsed: () -> Unit,
    resources: Resources,
) {
    // Nothing can be used before a key has been added.
    val key = added.value ?: return
    // Mirrors the Use button's enabled state: a running request or an empty model choice ends
    // here.
    if (busy.value || modelId.value.isEmpty()) return
    launchBusy(scope, busy, error, { resources.describe(it) }) {
        // Passes on the list that store.use returns; onUsed and onDismiss run only after that
        // succeeds, so a failure keeps the dialog open with its message.
        onChanged(store.use(key.id, modelId.value))
        onUsed()
        onDismiss()
    }
}

/**
 * The local-server flow as a full-screen dialog: enter the address and connect, then pick one of
 * the models the server lists and use it.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun LocalModelDialog(phone: PhoneModels, onDismiss: () -> Unit) {
    // Cancelled with the dialog, which ends any connect still in flight.
    val scope = rememberCoroutineScope()
    val resources = LocalResources.current
    val address = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null while the address form is shown; a successful connect sets it and switches the dialog
    // to the server's model list.
    val found = remember { mutableStateOf<LocalServer?>(null) }
    // Null means nothing is chosen, which turns Use off; it is also null when the server lists no
    // models.
    val modelId = remember { mutableStateOf<String?>(null) }

    FullScreenDialog(onDismiss) {
        TopBar(
            leading = { IconButton(onClick = onDismiss, content = ModelSourcesSlots.closeIcon) },
            title = ModelSourcesSlots.addLocalModelTitle,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .imePadding()
                .navigationBarsPadding(),
        ) {
            val server = found.value
            // Both views share one dialog: the address form until a server is found, then the
            // server and its models.
            if (server == null) {
                Spacer(Modifier.height(8.dp))
                // Editing the address clears the last error, and the field is locked while a
                // connect runs.
                OutlinedTextField(
                    value = address.value,
                    onValueChange = {
                        address.value = it
                        error.value = null
                    },
                    label = { Text(stringResource(R.string.models_local_address)) },
                    singleLine = true,
                    enabled = !busy.value,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(
                        onGo = { LocalModelConnectAction(scope, busy, address, error, phone, found, modelId, resources)() },
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
                FooterText(stringResource(R.string.models_local_address_footer))
                error.value?.let { ErrorNote(it) }
                Spacer(Modifier.height(16.dp))
                // The button and the keyboard's Go each build the same connect action from the
                // same states; the button is also off for a blank address and while busy.
                Button(
                    onClick = LocalModelConnectAction(scope, busy, address, error, phone, found, modelId, resources),
                    enabled = address.value.isNotBlank() && !busy.value,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    // The spinner takes the label's place while a connect runs.
                    if (busy.value) Spinner() else Text(stringResource(R.string.models_local_connect))
                }
            } else {
                Row(
                    modifier = Modifier.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed logo id is used for every local server, whatever that server runs.
                    VendorLogo("ollama", size = 36.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(server.name, style = MaterialTheme.typography.titleMedium)
                        Text(server.host, style = MaterialTheme.typography.bodySmall, color = LocalPalette.current.secondary)
                    }
                }
                // Tapping a row only selects that model; nothing is used until the button below is
                // pressed.
                ChoiceCard {
                    server.models.forEach { option ->
                        ChoiceRow(
                            label = option.label,
                            selected = modelId.value == option.id,
                            onClick = { modelId.value = option.id },
                            mark = if (modelId.value == option.id) ModelSourcesSlots.checkIcon else ModelSourcesSlots.emptyContent,
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Unlike the key flow, this runs outside launchBusy and closes the dialog straight
                // after. The let is only a null check, because the button is off while modelId is
                // null.
                Button(
                    onClick = {
                        modelId.value?.let { phone.useLocal(server.id, it) }
                        onDismiss()
                    },
                    enabled = modelId.value != null,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) { Text(stringResource(R.string.models_local_use)) }
            }
        }
    }
}

/**
 * Reaches the server at the entered address and keeps it; its first model is preselected. An
 * unreachable server gets its own message, other failures the model-source wording.
 */
internal fun localModelDialogConnect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    address: MutableState<String>,
    error: MutableState<String?>,
    phone: PhoneModels,
    found: MutableState<LocalServer?>,
    modelId: MutableState<String?>,
    resources: Resources,
) {
    // Ignores a blank address, and ignores a second connect while one is already running.
    if (busy.value || address.value.isBlank()) return
    // Chooses the wording by failure type; the second branch relies on the smart cast from the
    // first. Example: a ModelSourceException with reason Unreachable gets
    // models_local_unreachable, one with any other reason goes through describeModelSource, and
    // any other exception goes through describe.
    val describe = { t: Throwable ->
        when {
            t !is ModelSourceException -> resources.describe(t)
            t.reason == ModelSourceException.Reason.Unreachable -> resources.getString(R.string.models_local_unreachable)
            else -> resources.describeModelSource(t)
        }
    }
    launchBusy(scope, busy, error, describe) {
        // The address is trimmed, so " host " is tried as "host".
        val server = phone.addLocal(address.value.trim())
        // Written before found, so the model list opens with its first entry checked, or with none
        // checked when the server lists no models.
        modelId.value = server.models.firstOrNull()?.id
        found.value = server
    }
}

/**
 * Runs [block] in [scope] with [busy] set and [error] cleared; a failure goes into [error] as
 * [describe] words it, a cancellation goes on.
 */
private fun launchBusy(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    describe: (Throwable) -> String,
    block: suspend () -> Unit,
) {
    // Set before launching rather than inside the coroutine, so a tap that arrives before the
    // coroutine starts already sees busy and is turned away by the callers' busy checks.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so that a dialog closed mid-request records no error; the finally block
            // still clears busy.
            throw e
        } catch (t: Throwable) {
            // The failure is worded by describe and kept for display; the step stays where it was.
            error.value = describe(t)
        } finally {
            // Runs on success, failure and cancellation alike, so the controls do not stay locked.
            busy.value = false
        }
    }
}

/** The vendor step: the featured companies as tiles, the others and custom as a list. */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun PickVendor(
    catalog: VendorCatalog?,
    error: String?,
    onFeatured: (VendorCompany) -> Unit,
    onOther: (VendorCompany) -> Unit,
) {
    val palette = LocalPalette.current
    Text(
        stringResource(R.string.models_add_vendor_title),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 12.dp),
    )
    // Until the catalog arrives the step shows a spinner, or the load error once one is recorded,
    // and no vendor can be picked.
    if (catalog == null) {
        if (error != null) ErrorNote(error) else Spinner()
        return
    }
    // Grouping is redone only when a new catalog arrives, not on every recomposition.
    val companies = remember(catalog) { VendorCompany.group(catalog.vendors) }
    // Featured companies are laid out in rows of three. Example: seven featured companies give
    // rows of 3, 3 and 1, and the last row gets two spacers.
    companies.filter { it.featured }.chunked(3).forEach { line ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each tile has equal weight, so in a full row each tile gets a third of the width.
            line.forEach { company ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(palette.surface)
                        .clickable { onFeatured(company) }
                        .padding(vertical = 14.dp, horizontal = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    VendorLogo(company.id, size = 36.dp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        companyLabel(company),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Short last lines keep the tile width of full ones.
            repeat(3 - line.size) { Spacer(Modifier.weight(1f)) }
        }
    }
    // Every company that is not featured goes into the list below the tiles.
    val others = companies.filterNot { it.featured }
    SettingsGroup(stringResource(R.string.models_add_more)) {
        others.forEach { company ->
            row { VendorRow(company.id, companyLabel(company)) { onOther(company) } }
        }
        // The custom entry appears only when the catalog allows it; it is built as a company with
        // the custom id and no plans, so choosing it sets planId to that id.
        if (catalog.customAllowed) {
            row {
                VendorRow(VendorCompany.CUSTOM, stringResource(R.string.models_add_custom)) {
                    onOther(VendorCompany(VendorCompany.CUSTOM, emptyList()))
                }
            }
        }
    }
}

/**
 * A full-width list row whose whole area responds to taps, showing the logo followed by the name,
 * which fills the remaining width.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun VendorRow(id: String, name: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VendorLogo(id, size = 28.dp)
        Spacer(Modifier.width(12.dp))
        Text(name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
    }
}

/** The key step: plan, key (and for a custom endpoint its address and name), then verify. */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun EnterKey(
    company: VendorCompany,
    custom: Boolean,
    place: KeyPlace,
    planId: MutableState<String>,
    apiKey: MutableState<String>,
    baseUrl: MutableState<String>,
    label: MutableState<String>,
    error: String?,
    busy: Boolean,
    canSave: Boolean,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onSaveFromKeyboard: () -> Unit,
) {
    // Needed to open the plan's docs link.
    val context = LocalContext.current
    // Key visibility is local to this step and starts hidden each time the step is shown.
    var showKey by remember { mutableStateOf(false) }
    // The selected plan, found by id. It is null for a custom endpoint, whose planId is the custom
    // id and which has no plans, so no docs link shows.
    val plan = company.plans.firstOrNull { it.id == planId.value }
    Row(
        modifier = Modifier.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VendorLogo(company.id, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            if (custom) stringResource(R.string.models_add_custom) else companyLabel(company),
            style = MaterialTheme.typography.titleMedium,
        )
    }
    // A plan choice appears only when there is more than one plan; with a single plan, its id is
    // already set.
    if (company.plans.size > 1) {
        SettingsGroup(stringResource(R.string.models_add_plan)) {
            company.plans.forEach { option ->
                row {
                    ChoiceRow(
                        label = option.name,
                        selected = option.id == planId.value,
                        onClick = { planId.value = option.id },
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
    // A custom endpoint also asks for its address and a display name.
    if (custom) {
        OutlinedTextField(
            value = baseUrl.value,
            onValueChange = { baseUrl.value = it },
            label = { Text(stringResource(R.string.models_add_base_url)) },
            placeholder = { Text(stringResource(R.string.models_add_endpoint)) },
            singleLine = true,
            enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = label.value,
            onValueChange = { label.value = it },
            label = { Text(stringResource(R.string.models_add_name)) },
            singleLine = true,
            enabled = !busy,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
    }
    // The key is masked unless showKey is on. Its keyboard Done calls onSaveFromKeyboard directly,
    // without the Verify button's enabled check; addModelKeyDialogSave returns early for an
    // incomplete form.
    OutlinedTextField(
        value = apiKey.value,
        onValueChange = { apiKey.value = it },
        placeholder = { Text(stringResource(R.string.models_add_key_placeholder)) },
        singleLine = true,
        enabled = !busy,
        visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { showKey = !showKey }) {
                Icon(
                    if (showKey) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = stringResource(
                        if (showKey) R.string.models_add_hide_key else R.string.models_add_show_key,
                    ),
                )
            }
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSaveFromKeyboard() }),
        modifier = Modifier.fillMaxWidth(),
    )
    // Shown only when the selected plan has a docs link.
    plan?.docs?.let { docs ->
        TextButton(onClick = { openCheckout(context, docs) }) {
            Text(stringResource(R.string.models_add_get_key), color = SettingsLink)
        }
    }
    // The hint depends on where the store keeps keys; because the when is used as a value, it must
    // cover every KeyPlace.
    FooterText(
        stringResource(
            when (place) {
                KeyPlace.Phone -> R.string.models_add_hint_phone
                KeyPlace.Cloud -> R.string.models_add_hint_cloud
                KeyPlace.Server -> R.string.models_add_hint_server
            },
        ),
    )
    // Verify follows canSave, and StepButtons also turns it off while busy.
    StepButtons(
        error = error,
        busy = busy,
        back = stringResource(R.string.models_add_back),
        onBack = onBack,
        action = stringResource(R.string.models_add_verify),
        enabled = canSave,
        onAction = onSave,
    )
}

/** The done step: the key works; choose which of its models to use now, or later. */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun ChooseKeyModel(
    key: OwnKey,
    place: KeyPlace,
    modelId: MutableState<String>,
    error: String?,
    busy: Boolean,
    onLater: () -> Unit,
    onUse: () -> Unit,
) {
    Text(
        stringResource(R.string.models_add_done_title),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
    )
    SettingsGroup(stringResource(R.string.models_add_choose_model)) {
        // The first row shows how many models the key offers, and the rows below list each one.
        row { SettingRow(title = stringResource(R.string.models_add_found), value = key.models.size.toString()) }
        key.models.forEach { option ->
            row {
                ChoiceRow(
                    label = option.label,
                    selected = modelId.value == option.id,
                    onClick = { modelId.value = option.id },
                    mark = if (modelId.value == option.id) ModelSourcesSlots.checkIcon else ModelSourcesSlots.emptyContent,
                )
            }
        }
    }
    // Tells the user where the new key is now kept, based on the store's place.
    FooterText(
        stringResource(
            when (place) {
                KeyPlace.Phone -> R.string.models_add_kept_phone
                KeyPlace.Cloud -> R.string.models_add_kept_cloud
                KeyPlace.Server -> R.string.models_add_kept_server
            },
        ),
    )
    // Later closes the dialog; the key is already saved and listed by then, so only the model
    // choice is skipped.
    StepButtons(
        error = error,
        busy = busy,
        back = stringResource(R.string.models_add_later),
        onBack = onLater,
        action = stringResource(R.string.models_add_use_model),
        enabled = modelId.value.isNotEmpty(),
        onAction = onUse,
    )
}

/**
 * A step's foot: its [error], then [back] at the start and the [action] button at the end; while
 * [busy] both are off and the action shows a spinner.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun StepButtons(
    error: String?,
    busy: Boolean,
    back: String,
    onBack: () -> Unit,
    action: String,
    enabled: Boolean,
    onAction: () -> Unit,
) {
    error?.let { ErrorNote(it) }
    Spacer(Modifier.height(16.dp))
    // Back sits at the start and the action at the end, pushed apart by the weighted spacer; both
    // are off while busy.
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack, enabled = !busy) { Text(back) }
        Spacer(Modifier.weight(1f))
        Button(onClick = onAction, enabled = enabled && !busy) {
            if (busy) Spinner() else Text(action)
        }
    }
}

/** A company's display name, from the app's names or else its first plan's. */
@Composable
private fun companyLabel(company: VendorCompany): String =
    companyNameRes(company.id)?.let { stringResource(it) } ?: company.plans.firstOrNull()?.name ?: company.id

/** One choice in a list: a radio (or the given [mark]) and its label. */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun ChoiceRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    mark: (@Composable () -> Unit)? = null,
) {
    // With no mark, the row shows a radio and uses 2dp vertical padding; with a mark, it uses
    // 12dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = if (mark == null) 2.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (mark == null) {
            // onClick is null so the radio is not a tap target of its own; taps go to the row's
            // clickable.
            RadioButton(selected = selected, onClick = null)
            Spacer(Modifier.width(12.dp))
        }
        // A long label is kept to one line and ends in an ellipsis, leaving room for the mark.
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A given mark is drawn after the label, in place of the radio.
        mark?.invoke()
    }
}

/**
 * A rounded card on the surface color that stacks its content in a column.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun ChoiceCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(LocalPalette.current.surface),
    ) { content() }
}

/**
 * Error text in the theme's error color, inset at the sides by the same 16dp that the rows use.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun ErrorNote(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.error,
        modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp),
    )
}

/**
 * A small spinner in the surrounding content color, so inside a button it takes on the button's
 * text color.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun Spinner() {
    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
}

/** A dialog that takes the whole window, on the page background. */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun FullScreenDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // With the platform default width turned off, the dialog can fill the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = LocalPalette.current.background) {
            // Content runs in a ColumnScope so callers can give their body weight(1f) under the
            // top bar.
            Column(modifier = Modifier.fillMaxSize(), content = content)
        }
    }
}
