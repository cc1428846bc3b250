/*
 * Draws the app's settings page: SettingsScreen collects the session, balance, models, settings,
 * update and key state from the view model, works out a model summary, and hands it all to
 * Settings as one SettingsState with a SettingsActions bundle of callbacks. Settings draws grouped
 * cards through SettingsGroup, SettingRow, SwitchRow and UpdateRow, and keeps its own picker and
 * confirmation-dialog flags. Permission state for notifications, Health Connect and calendar lives
 * in SettingsScreen, is read again on every resume, and is updated by two activity-result
 * launchers. These launchers are registered during composition, before any toggle can launch them.
 * A device toggle first checks availability, then the held permission, and only then asks the
 * system, leaving a DeviceNotice when something blocks it.
 */
package io.github.garnonor.octopbot.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings as SystemSettings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.garnonor.octopbot.BuildConfig
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppLocale
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.BalanceState
import io.github.garnonor.octopbot.app.SessionState
import io.github.garnonor.octopbot.net.DeviceBackend
import io.github.garnonor.octopbot.net.GitHubStars
import io.github.garnonor.octopbot.net.LynxceBackend
import io.github.garnonor.octopbot.net.LynxceProtocol
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.store.Appearance
import io.github.garnonor.octopbot.store.SpeechRate
import io.github.garnonor.octopbot.store.TextSize
import io.github.garnonor.octopbot.ui.common.BackButton
import io.github.garnonor.octopbot.ui.common.BalanceText
import io.github.garnonor.octopbot.ui.common.ConfirmDialog
import io.github.garnonor.octopbot.ui.common.TopBar
import io.github.garnonor.octopbot.ui.common.accountName
import io.github.garnonor.octopbot.ui.common.modeLabel
import io.github.garnonor.octopbot.ui.common.openCheckout
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import io.github.garnonor.octopbot.update.UpdatePhase
import io.github.garnonor.octopbot.update.UpdateState
import java.util.Locale
import kotlinx.coroutines.launch

/** The colour of link-like text on the settings pages. */
val SettingsLink = Color(0xFF0A84FF)

/** The Health Connect app, installed or updated from the store. */
private const val HEALTH_CONNECT_PACKAGE = "com.google.android.apps.healthdata"

/** Where "report a problem" leads: the project's issue tracker. */
private val REPORT_URL = "${GitHubStars.bot.url}/issues"

/**
 * The settings page: reads the session, wallet, settings and update state from the view model,
 * keeps the device-permission state of this page, and hands both to [Settings].
 */
@Composable
fun SettingsScreen(
    model: AppViewModel,
    onBack: () -> Unit,
    onOpenModel: () -> Unit,
    onOpenCredits: () -> Unit,
) {
    // Each flow is collected with lifecycle awareness, so collection pauses while the page is
    // below the started state; each new value recomposes the page.
    val session by model.session.collectAsStateWithLifecycle()
    // Signing out swaps the whole graph; until then there is nothing to show without a backend.
    val backend = (session as? SessionState.Ready)?.backend ?: return
    // When the session is not Ready, the function has already returned above, so none of these
    // flows is collected and nothing is drawn.
    val balance by model.balance.collectAsStateWithLifecycle()
    val models by model.models.collectAsStateWithLifecycle()
    val settings by model.settings.collectAsStateWithLifecycle()
    val update by model.update.collectAsStateWithLifecycle()
    // The phone-side model pick; it is read only for backends that are not a ServerBackend.
    val selection by model.phoneModels.selection.collectAsStateWithLifecycle()
    // Read only when the backend is a ServerBackend, where its selected model becomes the summary.
    val serverKeys by model.serverKeys.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val resources = LocalResources.current
    val clipboard = LocalClipboard.current
    // Coroutines launched in this scope are cancelled when SettingsScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // The device gives the health and calendar helpers whose permission lists and checks are used
    // below.
    val device = model.device

    // Starts false and is set on the first resume, so the blocked footer can only appear once the
    // resume effect has run.
    val notificationsBlocked = remember { mutableStateOf(false) }
    // Starts false; settingsCheck and the Health Connect permission result are the only writers
    // shown here.
    val healthPermitted = remember { mutableStateOf(false) }
    // Read at once on first composition, so the calendar switch can act without waiting for a
    // resume.
    val calendarPermitted = remember { mutableStateOf(device.calendar.permitted()) }
    // Null means no notice. A denied result or an unusable Health Connect sets it, and a granted
    // permission clears it.
    val deviceNotice = remember { mutableStateOf<DeviceNotice?>(null) }
    // Permissions can change in the system settings while the page is away, so they are read
    // again on every resume.
    LifecycleResumeEffect(Unit) {
        // The stored flag holds "blocked", so the enabled answer from the system is negated.
        notificationsBlocked.value = !NotificationManagerCompat.from(context).areNotificationsEnabled()
        calendarPermitted.value = device.calendar.permitted()
        // PauseCancelEffect is the last expression of the block, so its result is what
        // LifecycleResumeEffect runs on pause or dispose; it gets both this effect scope and the
        // launched job.
        val check = scope.launch { settingsCheck(device, healthPermitted, deviceNotice, calendarPermitted) }
        PauseCancelEffect(this, check)
    }
    // Registered on every composition, because a launcher must exist before any tap can launch it.
    // The result is the set of granted permissions. Any overlap with the health list counts as
    // permitted: if only one of three is granted, the switch still turns on.
    val healthPermission = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) { granted ->
        healthPermitted.value = granted.any { it in device.health.permissions }
        // A grant clears a leftover notice and stores the setting as on. A refusal leaves the
        // stored setting alone and shows the denied notice.
        if (healthPermitted.value) {
            deviceNotice.value = null
            model.setDeviceHealth(true)
        } else {
            deviceNotice.value = DeviceNotice.HealthDenied
        }
    }
    // The result maps each requested permission to its answer. A dismissed request can give an
    // empty map, and isNotEmpty makes that count as denied. Every entry must be true: a map with
    // one true and one false entry is denied.
    val calendarPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        calendarPermitted.value = result.isNotEmpty() && result.values.all { it }
        if (calendarPermitted.value) {
            deviceNotice.value = null
            model.setDeviceCalendar(true)
        } else {
            deviceNotice.value = DeviceNotice.CalendarDenied
        }
    }

    // Resolved here because stringResource is composable and cannot be called inside the click
    // lambdas that use these texts.
    val copied = stringResource(R.string.common_copied)
    val cacheCleared = stringResource(R.string.settings_cache_cleared)
    // A DeviceBackend has no account, which changes the account row and makes a missing model read
    // as "none".
    val phoneOnly = backend is DeviceBackend
    // The model in use: the phone's own pick ("model · company"), else the account's choice.
    val modelSummary = when {
        // For other backends, the chain is: a phone selection resolved through current() into a
        // "model · company" pair; else the account's stored id, shown by its name from models or
        // as the raw id if it is not listed; else, on the phone only, the "none" string. A null
        // result makes Settings show the automatic label.
        backend is ServerBackend -> serverKeys?.selectedModel
        else -> selection
            ?.let { model.phoneModels.current { key -> companyName(model.phoneModels.company(key), key.name, resources) } }
            ?.let { (modelId, company) -> "$modelId · $company" }
            ?: settings.model?.let { id -> models.find { it.id == id }?.name ?: id }
            ?: if (phoneOnly) stringResource(R.string.models_none) else null
    }

    // State and actions are rebuilt on each recomposition. The server address is only set for a
    // ServerBackend while model.cloudServer is null, so a cloud connection shows no address or
    // copy icon.
    Settings(
        state = SettingsState(
            accountName = accountName(backend),
            balance = balance,
            lynxce = backend is LynxceBackend,
            wallet = model.creditAccount != null,
            host = modeLabel(backend),
            serverAddress = (backend as? ServerBackend)?.takeIf { model.cloudServer == null }?.baseUrl,
            models = models,
            settings = settings,
            language = AppLocale.tag(),
            notificationsBlocked = notificationsBlocked.value,
            update = update,
            deviceHealth = settings.deviceHealth,
            deviceCalendar = settings.deviceCalendar,
            deviceNotice = deviceNotice.value,
            showModels = model.modelKeys != null,
            modelSummary = modelSummary,
            account = AccountSummary.demo(context),
            phoneOnly = phoneOnly,
        ),
        actions = SettingsActions(
            onBack = onBack,
            onModels = onOpenModel,
            onLanguage = model::setLanguage,
            onAppearance = model::setAppearance,
            onTextSize = { model.setTextSize(it) },
            onHaptics = { model.setHaptics(it) },
            onExpandReasoning = { model.setExpandReasoning(it) },
            onReadAloud = { model.setReadAloud(it) },
            onSpeechRate = { model.setSpeechRate(it) },
            onNotifications = { model.setNotifications(it) },
            onOpenNotificationSettings = {
                startSettings(
                    context,
                    Intent(SystemSettings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(SystemSettings.EXTRA_APP_PACKAGE, context.packageName),
                )
            },
            onClearCache = { model.clearLocalCache(cacheCleared) },
            onCopyAddress = { address -> scope.launch { copyAddress(clipboard, address, model, copied) } },
            onSwitchAccount = model::switchAccount,
            onSignOut = { model.signOut() },
            onOpenUrl = { openCheckout(context, it) },
            onCredits = onOpenCredits,
            onRetryBalance = model::refreshBalance,
            onDeleteAccount = { model.deleteAccount() },
            onCheckUpdates = model::checkForUpdates,
            onUpdate = model::startUpdate,
            onCancelUpdate = model::cancelUpdateDownload,
            onReceiveBeta = { model.setReceiveBeta(it) },
            onDeviceHealth = { on ->
                when {
                    // Turning off never checks availability or permissions.
                    !on -> model.setDeviceHealth(false)
                    // Availability is checked before permission, and status() may be called twice
                    // in one tap. A missing SDK and one that needs a provider update each set
                    // their own notice without touching the stored setting.
                    device.health.status() == HealthConnectClient.SDK_UNAVAILABLE -> {
                        deviceNotice.value = DeviceNotice.HealthUnavailable
                    }
                    device.health.status() == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                        deviceNotice.value = DeviceNotice.HealthUpdate
                    }
                    // A permission already held turns the setting on without any system dialog;
                    // otherwise the launcher's result callback decides.
                    healthPermitted.value -> model.setDeviceHealth(true)
                    else -> healthPermission.launch(device.health.permissions)
                }
            },
            onDeviceCalendar = { on ->
                when {
                    // Same order as health, without an availability step: off at once, on if
                    // already permitted, else ask.
                    !on -> model.setDeviceCalendar(false)
                    calendarPermitted.value -> model.setDeviceCalendar(true)
                    else -> calendarPermission.launch(device.calendar.permissions)
                }
            },
            onFixDevice = {
                when (deviceNotice.value) {
                    // Health Connect is installed or updated from the store.
                    DeviceNotice.HealthUnavailable, DeviceNotice.HealthUpdate -> startSettings(
                        context,
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=${HEALTH_CONNECT_PACKAGE}"),
                        ),
                    )
                    // A denied permission can only be granted again in the app's system settings.
                    DeviceNotice.CalendarDenied, DeviceNotice.HealthDenied -> startSettings(
                        context,
                        Intent(
                            SystemSettings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                    // No notice means no fix button is drawn, so this branch only keeps the when
                    // exhaustive.
                    null -> Unit
                }
            },
        ),
    )
}

/** Opens a system page; a phone without it leaves the tap without effect. */
private fun startSettings(context: Context, intent: Intent) {
    // runCatching drops any failure to start the activity. FLAG_ACTIVITY_NEW_TASK lets the start
    // work when the context is not an Activity.
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** The settings page itself, drawn from [state]; every change goes out through [actions]. */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun Settings(state: SettingsState, actions: SettingsActions) {
    // These flags use plain remember, so an open picker or confirmation is not restored after the
    // activity is recreated.
    val palette = LocalPalette.current
    val settings = state.settings
    var picker by remember { mutableStateOf<Picker?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The top bar stays fixed; only the inner column scrolls.
    Column(modifier = Modifier.fillMaxSize()) {
        TopBar(
            leading = { BackButton(actions.onBack) },
            title = SettingsSlots.settingsTitle,
        )
        // weight(1f) gives the scrolling column the height left below the top bar. The padding
        // sits after verticalScroll, so the insets and side margins scroll with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
        ) {
            // Account.
            state.account?.let { MemberCard(it, actions.onCredits, actions.onOpenUrl) }
            // A phone-only setup shows a fixed mode label; other backends show the account name.
            SettingsGroup(stringResource(R.string.settings_account)) {
                row {
                    if (state.phoneOnly) {
                        SettingRow(
                            title = stringResource(R.string.account_mode_device),
                            detail = stringResource(R.string.account_connection_device),
                        )
                    } else {
                        SettingRow(
                            title = stringResource(R.string.settings_signed_in_as),
                            value = state.accountName,
                        )
                    }
                }
                // Set when the view model has a credit account; it also gates the delete row and
                // its footer below.
                if (state.wallet) {
                    // A null balance is drawn as Loading until the first value arrives.
                    row {
                        // A failed balance is fetched again on tap; otherwise the tap opens the usage.
                        SettingRow(
                            title = stringResource(R.string.settings_balance_chip),
                            onClick = if (state.balance == BalanceState.Failed) actions.onRetryBalance else actions.onCredits,
                            trailing = {
                                BalanceText(state.balance ?: BalanceState.Loading, style = MaterialTheme.typography.bodyMedium)
                            },
                        )
                    }
                    row {
                        SettingRow(
                            title = stringResource(R.string.settings_recharge),
                            chevron = true,
                            onClick = actions.onCredits,
                        )
                    }
                }
            }
            // Shown only for a LynxceBackend.
            if (state.lynxce) {
                SettingsGroup(stringResource(R.string.settings_lynxce)) {
                    row {
                        SettingRow(
                            title = stringResource(R.string.settings_lynxce_site),
                            external = true,
                            onClick = { actions.onOpenUrl(LynxceProtocol.ACCOUNT_CENTRE) },
                        )
                    }
                    // While ACCOUNT_CENTRE_OPEN is false, this group holds only the site row.
                    if (ACCOUNT_CENTRE_OPEN) {
                        row {
                            SettingRow(
                                title = stringResource(R.string.account_centre),
                                detail = stringResource(R.string.account_centre_detail),
                                external = true,
                                onClick = { actions.onOpenUrl(ACCOUNT_URL) },
                            )
                        }
                    }
                }
            }

            // Connection.
            SettingsGroup(stringResource(R.string.settings_connection)) {
                row {
                    // With no address, the row has no detail, no click and no copy icon; it only
                    // names the host.
                    val address = state.serverAddress
                    SettingRow(
                        title = state.host,
                        detail = address,
                        onClick = address?.let { { actions.onCopyAddress(it) } },
                        trailing = if (address != null) {
                            {
                                Icon(
                                    Icons.Rounded.ContentCopy,
                                    contentDescription = stringResource(R.string.common_copy),
                                    tint = palette.secondary,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        } else {
                            // A null trailing slot skips the spacer and icon in SettingRow.
                            null
                        },
                    )
                }
            }

            // Model.
            if (state.showModels) {
                // A null title makes SettingsGroup draw a 16dp gap instead of a heading.
                SettingsGroup(null) {
                    row {
                        // A null summary falls back to the automatic-model label.
                        SettingRow(
                            title = stringResource(R.string.settings_model),
                            value = state.modelSummary ?: stringResource(R.string.settings_model_auto),
                            chevron = true,
                            onClick = actions.onModels,
                        )
                    }
                }
            }

            // General.
            SettingsGroup(stringResource(R.string.settings_general)) {
                // Setting picker opens the matching OptionDialog after the page's column, and
                // dismissing it sets picker back to null.
                row {
                    SettingRow(
                        title = stringResource(R.string.settings_language),
                        value = languageLabel(state.language),
                        chevron = true,
                        onClick = { picker = Picker.Language },
                    )
                }
                row {
                    SettingRow(
                        title = stringResource(R.string.settings_appearance),
                        value = appearanceLabel(settings.appearance),
                        chevron = true,
                        onClick = { picker = Picker.Appearance },
                    )
                }
                row {
                    SettingRow(
                        title = stringResource(R.string.settings_text_size),
                        value = textSizeLabel(settings.textSize),
                        chevron = true,
                        onClick = { picker = Picker.TextSize },
                    )
                }
            }

            // Chat.
            SettingsGroup(stringResource(R.string.settings_chat)) {
                // Each switch shows the stored setting, and a tap sends the flipped value to the
                // view model.
                row { SwitchRow(stringResource(R.string.settings_haptics), settings.haptics, actions.onHaptics) }
                row {
                    SwitchRow(stringResource(R.string.settings_expand_reasoning), settings.expandReasoning, actions.onExpandReasoning)
                }
                row { SwitchRow(stringResource(R.string.settings_read_aloud), settings.readAloud, actions.onReadAloud) }
                row {
                    SettingRow(
                        title = stringResource(R.string.settings_speech_rate),
                        value = speechRateLabel(settings.speechRate),
                        chevron = true,
                        onClick = { picker = Picker.SpeechRate },
                    )
                }
            }

            // Notifications; a block in the system settings wins over the switch.
            SettingsGroup(
                stringResource(R.string.settings_notifications),
                footer = if (state.notificationsBlocked) {
                    {
                        // Only drawn while the system blocks notifications; the switch below still
                        // shows and changes the stored choice.
                        FooterText(stringResource(R.string.settings_notify_blocked))
                        TextButton(
                            onClick = actions.onOpenNotificationSettings,
                            content = SettingsSlots.openSystemSettingsButton,
                        )
                    }
                } else {
                    null
                },
            ) {
                row { SwitchRow(stringResource(R.string.settings_notify), settings.notifications, actions.onNotifications) }
            }

            // Device.
            SettingsGroup(
                stringResource(R.string.settings_device),
                footer = {
                    state.deviceNotice?.let { notice ->
                        FooterText(
                            stringResource(
                                when (notice) {
                                    // One message covers both denials and one covers both Health
                                    // Connect states; the button text below tells them apart.
                                    DeviceNotice.CalendarDenied, DeviceNotice.HealthDenied -> R.string.settings_device_denied
                                    DeviceNotice.HealthUnavailable, DeviceNotice.HealthUpdate ->
                                        R.string.settings_device_health_unavailable
                                },
                            ),
                        )
                        // Calls onFixDevice, which opens the store or the app's system settings
                        // for the current notice.
                        TextButton(onClick = actions.onFixDevice) {
                            Text(
                                stringResource(
                                    when (notice) {
                                        DeviceNotice.CalendarDenied, DeviceNotice.HealthDenied ->
                                            R.string.settings_open_system_settings
                                        DeviceNotice.HealthUnavailable -> R.string.settings_device_health_install
                                        DeviceNotice.HealthUpdate -> R.string.settings_device_health_update
                                    },
                                ),
                                color = SettingsLink,
                            )
                        }
                    }
                    FooterText(stringResource(R.string.settings_device_footer))
                },
            ) {
                // The switch shows the stored setting, not the permission state, so a refused
                // request leaves it as it was.
                row { SwitchRow(stringResource(R.string.settings_device_health), state.deviceHealth, actions.onDeviceHealth) }
                row {
                    SwitchRow(stringResource(R.string.settings_device_calendar), state.deviceCalendar, actions.onDeviceCalendar)
                }
            }

            // Storage.
            SettingsGroup(stringResource(R.string.settings_storage), footer = SettingsSlots.clearCacheFooter) {
                // Only opens the confirmation; the cache is cleared from the dialog.
                row { SettingRow(title = stringResource(R.string.settings_clear_cache), onClick = { confirmClear = true }) }
            }

            // About.
            SettingsGroup(stringResource(R.string.settings_about)) {
                // Taken from the build configuration, so it cannot be tapped or changed.
                row { SettingRow(title = stringResource(R.string.settings_version), value = BuildConfig.VERSION_NAME) }
                row { UpdateRow(state.update, actions) }
                row { SwitchRow(stringResource(R.string.update_receive_beta), settings.receiveBeta, actions.onReceiveBeta) }
                // Opens the issues page under the project's repository address.
                row {
                    SettingRow(
                        title = stringResource(R.string.settings_report),
                        external = true,
                        onClick = { actions.onOpenUrl(REPORT_URL) },
                    )
                }
            }

            // Leaving.
            SettingsGroup(null, footer = if (state.wallet) SettingsSlots.deleteAccountFooter else null) {
                // The sign-out and delete rows only open confirmations; switching account calls
                // the action at once.
                row {
                    SettingRow(title = stringResource(R.string.settings_switch_account), onClick = actions.onSwitchAccount)
                }
                row {
                    SettingRow(
                        title = stringResource(R.string.settings_sign_out),
                        color = MaterialTheme.colorScheme.error,
                        onClick = { confirmSignOut = true },
                    )
                }
                // Only an account with a wallet can be deleted from here.
                if (state.wallet) {
                    row {
                        SettingRow(
                            title = stringResource(R.string.settings_delete_account),
                            color = MaterialTheme.colorScheme.error,
                            onClick = { confirmDelete = true },
                        )
                    }
                }
            }
            // Leaves room after the last card so it is not pressed against the bottom edge.
            Spacer(Modifier.height(32.dp))
        }
    }

    // Only one picker can be open at once, because a single nullable value holds the choice.
    when (picker) {
        // Languages are a fixed list of three tags, compared as strings with the current tag.
        Picker.Language -> OptionDialog(
            title = stringResource(R.string.settings_language),
            options = listOf(AppLocale.SYSTEM, AppLocale.ENGLISH, AppLocale.CHINESE).map { it to languageLabel(it) },
            selected = state.language,
            onPick = actions.onLanguage,
            onDismiss = { picker = null },
        )
        // Every Appearance value is offered, in declaration order; the same holds for text size
        // and speech rate below.
        Picker.Appearance -> OptionDialog(
            title = stringResource(R.string.settings_appearance),
            options = Appearance.entries.map { it to appearanceLabel(it) },
            selected = settings.appearance,
            onPick = actions.onAppearance,
            onDismiss = { picker = null },
        )
        Picker.TextSize -> OptionDialog(
            title = stringResource(R.string.settings_text_size),
            options = TextSize.entries.map { it to textSizeLabel(it) },
            selected = settings.textSize,
            onPick = actions.onTextSize,
            onDismiss = { picker = null },
        )
        Picker.SpeechRate -> OptionDialog(
            title = stringResource(R.string.settings_speech_rate),
            options = SpeechRate.entries.map { it to speechRateLabel(it) },
            selected = settings.speechRate,
            onPick = actions.onSpeechRate,
            onDismiss = { picker = null },
        )
        // With no picker set, no dialog is drawn.
        null -> Unit
    }
    // Each confirmation stays on screen while its flag is true; the dialog's dismissal is what
    // clears the flag.
    if (confirmClear) {
        ConfirmDialog(
            onDismiss = { confirmClear = false },
            onConfirm = actions.onClearCache,
            confirm = { Text(stringResource(R.string.settings_clear), color = MaterialTheme.colorScheme.error) },
            dismiss = SettingsSlots.cancelButton,
            title = { Text(stringResource(R.string.settings_clear_cache_confirm), style = MaterialTheme.typography.titleMedium) },
        )
    }
    if (confirmSignOut) {
        ConfirmDialog(
            onDismiss = { confirmSignOut = false },
            onConfirm = actions.onSignOut,
            confirm = { Text(stringResource(R.string.settings_sign_out), color = MaterialTheme.colorScheme.error) },
            dismiss = SettingsSlots.cancelButton,
            title = { Text(stringResource(R.string.settings_sign_out_confirm), style = MaterialTheme.typography.titleMedium) },
        )
    }
    // Deletion adds a message body that the other two confirmations do not have.
    if (confirmDelete) {
        ConfirmDialog(
            onDismiss = { confirmDelete = false },
            onConfirm = actions.onDeleteAccount,
            confirm = { Text(stringResource(R.string.settings_delete_account), color = MaterialTheme.colorScheme.error) },
            dismiss = SettingsSlots.cancelButton,
            title = { Text(stringResource(R.string.settings_delete_account_confirm), style = MaterialTheme.typography.titleMedium) },
            text = { Text(stringResource(R.string.settings_delete_account_message)) },
        )
    }
}

/** The update row: what the updater is doing, and the one step that fits it. */
@Composable
private fun UpdateRow(update: UpdateState, actions: SettingsActions) {
    // Snapshot the phase and offer so each is read once and the smart casts below hold.
    val phase = update.phase
    val offer = update.offer
    // Each phase gives one status text. Downloading picks the percent string only above 0, and a
    // failed download picks the verify string when integrity is set.
    val status = when (phase) {
        UpdatePhase.Checking -> stringResource(R.string.update_status_checking)
        UpdatePhase.UpToDate -> stringResource(R.string.update_status_latest)
        UpdatePhase.CheckFailed -> stringResource(R.string.update_status_check_failed)
        is UpdatePhase.Downloading -> stringResource(
            if (phase.percent > 0) R.string.update_status_downloading else R.string.update_status_downloading_plain,
        )
        is UpdatePhase.Ready -> stringResource(R.string.update_status_ready)
        is UpdatePhase.DownloadFailed -> stringResource(
            if (phase.integrity) R.string.update_status_verify_failed else R.string.update_status_download_failed,
        )
        // Idle with no offer gives no status, so the row shows no value text.
        UpdatePhase.Idle -> if (offer != null) stringResource(R.string.update_status_available) else null
    }
    Column {
        // The title changes with the offer, and the offer's version becomes the detail line.
        SettingRow(
            title = stringResource(if (offer != null) R.string.update_install_to else R.string.update_check),
            detail = offer?.version,
            value = status,
            // An offer downloads (or installs once ready); without one the tap checks again.
            onClick = when {
                // Taps are ignored while a check or a download runs, so neither can start twice.
                phase is UpdatePhase.Checking || phase is UpdatePhase.Downloading -> null
                offer != null -> actions.onUpdate
                else -> actions.onCheckUpdates
            },
        )
        // The progress bar and cancel button show only while downloading.
        if (phase is UpdatePhase.Downloading) {
            Row(
                modifier = Modifier.padding(start = 16.dp, end = 4.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The percent maps to a fraction, for example 42 gives 0.42. At 0 an indeterminate
                // bar shows instead.
                if (phase.percent > 0) {
                    LinearProgressIndicator(progress = { phase.percent / 100f }, modifier = Modifier.weight(1f))
                } else {
                    LinearProgressIndicator(modifier = Modifier.weight(1f))
                }
                // Cancel sits on the same row as the bar, at its end.
                TextButton(onClick = actions.onCancelUpdate, content = SettingsSlots.cancelButton)
            }
        }
    }
}

/** A language's own name for itself; the empty tag follows the system. */
@Composable
private fun languageLabel(tag: String): String =
    if (tag == AppLocale.SYSTEM) {
        // The system tag reads as "follow system" instead of being resolved as a locale.
        stringResource(R.string.settings_follow_system)
    } else {
        // Each language is named in its own locale, so "zh" reads as Chinese in Chinese whatever
        // the current app language is.
        Locale.forLanguageTag(tag).let { it.getDisplayName(it) }
    }

/**
 * Exhaustive over Appearance, so a new value fails to compile until it gets a label.
 */
@Composable
private fun appearanceLabel(value: Appearance): String = stringResource(
    when (value) {
        Appearance.System -> R.string.settings_follow_system
        Appearance.Light -> R.string.settings_appearance_light
        Appearance.Dark -> R.string.settings_appearance_dark
    },
)

/**
 * Exhaustive over TextSize, so a new size needs a label here.
 */
@Composable
private fun textSizeLabel(value: TextSize): String = stringResource(
    when (value) {
        TextSize.Small -> R.string.settings_text_small
        TextSize.Standard -> R.string.settings_text_standard
        TextSize.Large -> R.string.settings_text_large
    },
)

/**
 * Exhaustive over SpeechRate, so a new rate needs a label here.
 */
@Composable
private fun speechRateLabel(value: SpeechRate): String = stringResource(
    when (value) {
        SpeechRate.Slow -> R.string.settings_speed_slow
        SpeechRate.Normal -> R.string.settings_speed_normal
        SpeechRate.Fast -> R.string.settings_speed_fast
    },
)

/** One list of choices for the [Picker] in use; a pick closes it. */
@Composable
private fun <T> OptionDialog(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onPick: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot is left empty, so the dialog has only the option rows and a cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                // Options are drawn in list order, one tappable row each.
                options.forEach { (value, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                // The dialog closes first. Picking the current value sends no
                                // change.
                                onDismiss()
                                if (value != selected) onPick(value)
                            }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onClick leaves the radio for display only, so taps go to the row.
                        RadioButton(selected = value == selected, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(label, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = SettingsSlots.cancelButton) },
    )
}

/** The small secondary note under a settings card. */
@Composable
@Suppress("ktlint:standard:function-naming")
fun FooterText(text: String) {
    // Padded to line up with the 16dp row text inside the card.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = LocalPalette.current.secondary,
        modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
    )
}

/**
 * One grouped settings card: an optional section title, the rows collected by [build] with thin
 * dividers between them, then the optional [footer].
 */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun SettingsGroup(
    title: String?,
    footer: (@Composable () -> Unit)? = null,
    build: GroupRows.() -> Unit,
) {
    // Only the palette's colours are read here; the theme typography comes from MaterialTheme.
    val palette = LocalPalette.current
    // The builder runs on each recomposition and only collects row lambdas, so the count is known
    // before drawing and dividers go only between rows.
    val group = GroupRows().apply(build)
    // A titled group gets a heading; an untitled one gets a fixed 16dp gap.
    if (title != null) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = palette.secondary,
            modifier = Modifier.padding(start = 16.dp, top = 22.dp, bottom = 6.dp),
        )
    } else {
        Spacer(Modifier.height(16.dp))
    }
    // Clipping comes before the background, so the surface colour is drawn inside the rounded
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(palette.surface),
    ) {
        // Rows are drawn in the order the builder added them.
        group.rows.forEachIndexed { index, row ->
            // The 16dp start inset lines the divider up with the row text.
            if (index > 0) {
                // The hairline colour is drawn at 60% alpha.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 16.dp),
                    color = palette.hairline.copy(alpha = 0.6f),
                )
            }
            row()
        }
    }
    // The footer is drawn after the card, outside its rounded surface.
    footer?.invoke()
}

/** A settings row: title (and detail) at the start, a value or [trailing] slot at the end. */
@Composable
@Suppress("ktlint:standard:function-naming")
internal fun SettingRow(
    title: String,
    detail: String? = null,
    value: String? = null,
    color: Color = LocalPalette.current.text,
    chevron: Boolean = false,
    external: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The default colour comes from the same palette; callers pass the error colour for
    // destructive rows.
    val palette = LocalPalette.current
    // The row is clickable only when onClick is set. Padding comes after clickable, so the ripple
    // covers the whole padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes the title column take the free width and pushes the value, trailing slot
        // and icon to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = color)
            detail?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = palette.secondary)
            }
        }
        // The value stays on one line and is cut with an ellipsis, so a long model name cannot
        // wrap the row.
        value?.let {
            Spacer(Modifier.width(12.dp))
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = palette.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The trailing slot comes after the value, so a row can show both.
        trailing?.let {
            Spacer(Modifier.width(8.dp))
            it()
        }
        // When both flags are set the external icon wins, drawn at 18dp instead of the chevron's
        // 22dp.
        if (chevron || external) {
            Spacer(Modifier.width(4.dp))
            Icon(
                if (external) Icons.AutoMirrored.Rounded.OpenInNew else Icons.Rounded.ChevronRight,
                contentDescription = null,
                tint = palette.secondary,
                modifier = Modifier.size(if (external) 18.dp else 22.dp),
            )
        }
    }
}

/** A settings row with a switch; the whole row toggles it. */
@Composable
@Suppress("ktlint:standard:function-naming")
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A tap anywhere on the row sends the flipped value. The Switch sends its own new value
    // through the same callback, so both paths agree.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the free width, which keeps the switch at the end.
        Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
