/*
 * Builds the whole Compose UI: theme and UI prefs, a snackbar host fed by model notices, and a
 * crossfade that keeps the launch screen up until a launch flag is set and the session is no
 * longer Loading. The session then picks one of two navigation graphs, each with its own
 * NavController, so switching between signed out and signed in drops the other graph's back stack.
 * Screens get the shared AppViewModel and lambdas that call into it or build routes through
 * Routes. While signed in, the openBot flow can push a chat, and two helper composables handle the
 * notification permission and update installs.
 */
package io.github.garnonor.octopbot.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.SessionState
import io.github.garnonor.octopbot.ui.chat.ChatScreen
import io.github.garnonor.octopbot.ui.common.ProvideUiPrefs
import io.github.garnonor.octopbot.ui.common.uiText
import io.github.garnonor.octopbot.ui.editor.BotActivityScreen
import io.github.garnonor.octopbot.ui.editor.BotEditorScreen
import io.github.garnonor.octopbot.ui.group.GroupRoomScreen
import io.github.garnonor.octopbot.ui.home.HomeScreen
import io.github.garnonor.octopbot.ui.onboarding.OnboardingScreen
import io.github.garnonor.octopbot.ui.onboarding.ServerConnectScreen
import io.github.garnonor.octopbot.ui.settings.CreditsScreen
import io.github.garnonor.octopbot.ui.settings.ModelSetupScreen
import io.github.garnonor.octopbot.ui.settings.ModelSourcesScreen
import io.github.garnonor.octopbot.ui.settings.SettingsScreen
import io.github.garnonor.octopbot.ui.theme.OctopTheme
import io.github.garnonor.octopbot.ui.voice.VoiceScreen
import io.github.garnonor.octopbot.update.ApkInstaller
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's root: shows the signed-out or the signed-in navigation by the `SessionState`,
 * crossfading from the launch screen.
 */
@Composable
fun OctopBotApp(model: AppViewModel, openBot: MutableStateFlow<String?>) {
    // Settings are collected outside the theme and handed to ProvideUiPrefs, so every screen below
    // reads the same prefs snapshot.
    val settings by model.settings.collectAsStateWithLifecycle()
    OctopTheme {
        ProvideUiPrefs(settings) {
            val session by model.session.collectAsStateWithLifecycle()
            // The host state is remembered once, so notices queued by the effect below survive
            // recompositions of this tree.
            val hub = remember { SnackbarHostState() }
            // Each notice dismisses the snackbar on screen and shows in its own coroutine, so the
            // newest notice is the one shown.
            LaunchedEffect(model) { NoticesEffect(model, hub).collect(this) }
            // The launch screen shows until the model reports that it is ready.
            val launched = rememberSaveable { mutableStateOf(false) }
            // The effect is keyed on Unit, so it runs once each time this composable enters
            // composition. Because launched is saveable, a restored state keeps it true and the
            // launch screen is not shown again.
            LaunchedEffect(Unit) {
                // Waits for launchReady at most 1.2 s, then sets launched. Launched is never reset
                // by this effect.
                LaunchTimeout(model, launched).run()
            }
            // The snackbar host is a sibling of the crossfade, so notices overlay both the
            // signed-out and the signed-in screens.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
            ) {
                // The target is a single boolean, so the fade runs only when "settled" flips.
                // Example: launched is true but session is still Loading, so the target stays
                // false and LaunchScreen remains.
                Crossfade(
                    targetState = launched.value && session != SessionState.Loading,
                    animationSpec = tween(350),
                    label = "launch",
                ) { settled ->
                    if (!settled) {
                        LaunchScreen()
                    } else {
                        when (val s = session) {
                            // The crossfade reads the current session while it fades out the
                            // settled content, so a return to Loading can reach this branch for
                            // the 350 ms fade, and nothing is drawn then.
                            SessionState.Loading -> Unit
                            is SessionState.SignedOut -> SignedOutNav(
                                model = model,
                                notice = s.notice,
                                reopenServer = s.reopenServer,
                            )
                            is SessionState.Ready -> {
                                // The system handler and context are read here so the wrapper
                                // below can pass non-file links on to the platform.
                                val uriHandler = LocalUriHandler.current
                                val context = LocalContext.current
                                // File links are opened by the model, all others by the system handler.
                                val handler = remember(model, uriHandler, context) {
                                    WorkspaceUriHandler(system = uriHandler, model = model, context = context)
                                }
                                // Only the signed-in graph gets the workspace handler; the
                                // signed-out screens keep the plain system handler.
                                CompositionLocalProvider(LocalUriHandler provides handler) {
                                    SignedInNav(model = model, openBot = openBot)
                                }
                            }
                        }
                    }
                }
                // The 80 dp bottom padding, added on top of the navigation bar inset, lifts
                // snackbars above the bottom of the screen content.
                SnackbarHost(
                    hostState = hub,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = 80.dp),
                    snackbar = { Snackbar(it) },
                )
            }
        }
    }
}

// Route strings used by the navigation graph and by `navigate` calls.
private object Routes {
    const val ONBOARDING = "onboarding"
    const val SERVER = "server"
    const val HOME = "home"
    const val SETTINGS = "settings"
    const val SETTINGS_CREDITS = "settings/credits"
    const val SETTINGS_MODEL = "settings/model"
    const val MODEL_SETUP = "models/setup"
    /**
     * Templates with a {bot} or {group} placeholder. They are matched against the paths built by
     * the helper functions below.
     */
    const val CHAT = "chat/{bot}"
    const val ACTIVITY = "activity/{bot}"
    const val VOICE = "voice/{bot}"
    const val GROUP = "group/{group}"
    /**
     * The bot argument is an optional query parameter, so a plain "editor" also matches this
     * route.
     */
    const val EDITOR = "editor?bot={bot}"
    fun chat(bot: String) = "chat/${bot.encode()}"
    fun group(group: String) = "group/${group.encode()}"
    fun activity(bot: String) = "activity/${bot.encode()}"
    fun voice(bot: String) = "voice/${bot.encode()}"
    /**
     * A null bot produces "editor" with no query, which leaves the argument at its null default.
     */
    fun editor(bot: String?) = if (bot == null) "editor" else "editor?bot=${bot.encode()}"
    /**
     * Form encoding, with a space as "%20" (the route's arguments are decoded without turning "+"
     * back into a space) and "/" as "%2F". For example, "a b/c" becomes "a%20b%2Fc", so an id with
     * a slash stays a single route segment.
     */
    private fun String.encode() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
}

/** Goes back only when there is a previous entry on the back stack. */
private fun NavHostController.back() {
    // A pop on the start destination would leave the NavHost with nothing to show, so a back tap
    // there is ignored instead.
    if (previousBackStackEntry != null) popBackStack()
}

/** Signed out. Routes: onboarding → (models/setup | server). */
@Composable
private fun SignedOutNav(model: AppViewModel, notice: String?, reopenServer: Boolean) {
    // The controller is remembered only while this graph is composed. When the session turns
    // Ready, this whole graph leaves composition with its back stack.
    val nav = rememberNavController()
    // When the session asks for it, the server screen opens at once.
    LaunchedEffect(reopenServer) { if (reopenServer) nav.navigate(Routes.SERVER) }
    NavHost(navController = nav, startDestination = Routes.ONBOARDING) {
        composable(Routes.ONBOARDING) {
            // None of these callbacks navigate on success. Leaving the signed-out graph happens
            // only when model.session becomes Ready and the root swaps graphs.
            OnboardingScreen(
                notice = notice,
                onSignIn = model::signInLynxce,
                onRequestCode = model::requestLynxceCode,
                onSignInCode = model::signInLynxceCode,
                onOwnModel = { nav.navigate(Routes.MODEL_SETUP) },
                onServer = { nav.navigate(Routes.SERVER) },
            )
        }
        composable(Routes.MODEL_SETUP) {
            ModelSetupScreen(
                models = model.phoneModels,
                onBack = { nav.back() },
                onStart = model::usePhoneOnly,
            )
        }
        composable(Routes.SERVER) {
            ServerConnectScreen(
                onBack = { nav.back() },
                onConnected = model::useServer,
            )
        }
    }
}

/** Signed in: the main graph. Routes: home → chat / group / editor / settings. */
@Composable
private fun SignedInNav(model: AppViewModel, openBot: MutableStateFlow<String?>) {
    // This is a separate controller from the signed-out one, so the signed-in back stack always
    // starts at home.
    val nav = rememberNavController()
    // A bot asked for from outside is opened: the chat goes above home, so back leads home.
    val pendingBot by openBot.collectAsState()
    // The effect is keyed on the requested id. Clearing openBot right away means each request
    // navigates once, and the same id sent twice in a row still works. Example: with home →
    // settings → credits on the stack, popUpTo(HOME) leaves home → chat.
    LaunchedEffect(pendingBot) {
        val bot = pendingBot ?: return@LaunchedEffect
        openBot.value = null
        nav.navigate(Routes.chat(bot)) { popUpTo(Routes.HOME) }
    }
    // Both helpers are composed only inside the signed-in graph, so permission requests and update
    // installs run only while signed in.
    AskForNotifications(model)
    InstallUpdates(model)
    // The destinations below are declared in a fixed way; each navigate call pushes a new entry,
    // so back returns to whichever screen opened it.
    NavHost(navController = nav, startDestination = Routes.HOME) {
        composable(Routes.HOME) {
            HomeScreen(
                model = model,
                onOpenChat = { nav.navigate(Routes.chat(it)) },
                onOpenGroup = { nav.navigate(Routes.group(it)) },
                onEdit = { nav.navigate(Routes.editor(it)) },
                onCreate = { nav.navigate(Routes.editor(null)) },
                onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                onOpenCredits = { nav.navigate(Routes.SETTINGS_CREDITS) },
                onOpenVoice = { nav.navigate(Routes.voice(it)) },
            )
        }
        // A missing bot argument becomes an empty string through orEmpty, so ChatScreen always
        // gets a non-null id.
        composable(
            Routes.CHAT,
            arguments = listOf(navArgument("bot") { type = NavType.StringType }),
        ) { entry ->
            val bot = entry.arguments?.getString("bot").orEmpty()
            ChatScreen(
                model = model,
                botId = bot,
                onBack = { nav.back() },
                onEdit = { nav.navigate(Routes.editor(bot)) },
                onOpenVoice = { nav.navigate(Routes.voice(bot)) },
            )
        }
        // The argument is nullable with a null default, so home's onCreate reaches this
        // destination with botId null, while onEdit passes an id.
        composable(
            Routes.EDITOR,
            arguments = listOf(navArgument("bot") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { entry ->
            val bot = entry.arguments?.getString("bot")
            BotEditorScreen(
                model = model,
                botId = bot,
                onBack = { nav.back() },
                onOpenActivity = { nav.navigate(Routes.activity(it)) },
            )
        }
        // The activity screen is opened from the editor, so back returns to that editor entry.
        composable(
            Routes.ACTIVITY,
            arguments = listOf(navArgument("bot") { type = NavType.StringType }),
        ) { entry ->
            val bot = entry.arguments?.getString("bot").orEmpty()
            BotActivityScreen(model = model, botId = bot, onBack = { nav.back() })
        }
        // Voice is reachable from both home and chat. Each opening pushes its own entry.
        composable(
            Routes.VOICE,
            arguments = listOf(navArgument("bot") { type = NavType.StringType }),
        ) { entry ->
            val bot = entry.arguments?.getString("bot").orEmpty()
            VoiceScreen(model = model, botId = bot, onBack = { nav.back() })
        }
        // The group id gets the same orEmpty fallback as the bot routes.
        composable(
            Routes.GROUP,
            arguments = listOf(navArgument("group") { type = NavType.StringType }),
        ) { entry ->
            val group = entry.arguments?.getString("group").orEmpty()
            GroupRoomScreen(model = model, groupId = group, onBack = { nav.back() })
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(
                model = model,
                onBack = { nav.back() },
                onOpenModel = { nav.navigate(Routes.SETTINGS_MODEL) },
                onOpenCredits = { nav.navigate(Routes.SETTINGS_CREDITS) },
            )
        }
        // Credits can be pushed from home, settings and model sources, so the back stack below it
        // differs by entry point.
        composable(Routes.SETTINGS_CREDITS) {
            CreditsScreen(model = model, onBack = { nav.back() })
        }
        composable(Routes.SETTINGS_MODEL) {
            ModelSourcesScreen(
                model = model,
                onBack = { nav.back() },
                onOpenCredits = { nav.navigate(Routes.SETTINGS_CREDITS) },
            )
        }
    }
}

// From Android 13 on, asks for the notification permission when notifications are on.

@Composable
private fun AskForNotifications(model: AppViewModel) {
    // SDK_INT is fixed for the process, so this early return keeps the same call structure on
    // every recomposition.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val settings by model.settings.collectAsStateWithLifecycle()
    // The result callback is empty: a grant or denial is not acted on here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on the setting, so turning notifications on later asks again. Each fresh entry into
    // the signed-in graph with the setting on also launches a request.
    LaunchedEffect(settings.notifications) {
        if (settings.notifications) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

// — Update install: installs after the download; without the permission it explains why and continues on return.
@Composable
private fun InstallUpdates(model: AppViewModel) {
    val context = LocalContext.current
    // Both flags use remember, not rememberSaveable, so they last only while this composable stays
    // in composition.
    val pending = remember { mutableStateOf<File?>(null) }
    val askPermission = remember { mutableStateOf(false) }

    fun install(file: File) {
        // A failure to start the installer is caught and dropped, so it cannot end the collector
        // or the resume effect.
        runCatching { context.startActivity(ApkInstaller.installIntent(context, file)) }
    }

    LaunchedEffect(model) {
        // Collection lives as long as this effect, which restarts only if the model instance
        // changes.
        model.updateInstalls.collect { file ->
            when {
                // Below Android 8.0 there is no per-app install permission to check, so the file
                // installs at once.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    ApkInstaller.canInstall(context) -> install(file)
                // No permission yet — remember the file and explain. Only the latest file is
                // kept, since each new one overwrites pending.
                else -> {
                    pending.value = file
                    askPermission.value = true
                }
            }
        }
    }
    // On return (e.g. from the settings) continues the pending install once the permission is granted.
    LifecycleResumeEffect(pending.value) {
        // Runs on each resume and again whenever pending changes. While the dialog is up,
        // askPermission blocks the install. After Allow, the user returns with the permission
        // granted, the resume fires, and the install starts.
        val file = pending.value
        if (file != null && !askPermission.value && ApkInstaller.canInstall(context)) {
            // Pending is cleared before install, so a later resume cannot start the same install a
            // second time.
            pending.value = null
            install(file)
        }
        // Nothing is set up on resume that needs undoing on pause.
        onPauseOrDispose {}
    }
    // Dismissing or cancelling drops the pending file, so no later resume installs it. Only the
    // confirm button keeps it.
    if (askPermission.value) {
        AlertDialog(
            onDismissRequest = {
                askPermission.value = false
                pending.value = null
            },
            confirmButton = {
                TextButton(onClick = {
                    askPermission.value = false
                    runCatching {
                        // If the settings screen cannot be opened, the failure is swallowed.
                        // Pending stays set, so a later resume still installs once the permission
                        // exists.
                        context.startActivity(ApkInstaller.unknownSourcesIntent(context))
                    }
                }) { Text(uiText("Engedély megadása", "Allow", "Erlauben", "Autoriser", "Dopuszcza")) }
            },
            dismissButton = {
                TextButton(onClick = {
                    askPermission.value = false
                    pending.value = null
                }) { Text(uiText("Mégse", "Cancel", "Abbrechen", "Annuler", "Anuluj")) }
            },
            title = {
                Text(uiText(
                    "Frissítés telepítése",
                    "Install update",
                    "Update installieren",
                    "Installer la mise à jour",
                    "Zainstaluj aktualizację",
                ))
            },
            text = {
                Text(uiText(
                    "A frissítés letöltődött, de az Androidban ehhez engedélyezni kell az appnak az alkalmazások telepítését. Adjátok meg a beállításban, majd koppintsatok újra az Aktualizálás-ra — a telepítés utána folytatódik.",
                    "The update is downloaded, but Android needs permission for this app to install apps. Allow it in Settings, then tap Update again — the install continues then.",
                    "Das Update ist heruntergeladen, aber Android braucht dafür die Erlaubnis der App, Apps zu installieren. Erlaubt es in der nächsten Seite und tippt danach nochmal auf Update — die Installation läuft weiter.",
                    "La mise à jour est téléchargée, mais Android exige l'autorisation d'installer des applications pour cette app. Autorisez-la dans la page suivante, puis appuyez à nouveau sur Mettre à jour — l'installation reprend.",
                    "Aktualizacja jest pobrana, ale Android wymaga zgody aplikacji na instalowanie aplikacji. Zezwól na to na następnej stronie i dotknij Aktualizuj ponownie — instalacja zostanie wznowiona.",
                ))
            },
        )
    }
}
