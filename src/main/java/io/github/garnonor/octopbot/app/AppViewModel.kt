/*
 * Holds the app-wide session, wallet, directory and update state for the UI as StateFlows, and
 * restores a saved sign-in when constructed. The first init coroutine picks a Lynxce, server or
 * phone-only backend and either signs out or calls enter. The second keeps the ready backend's
 * integrations in step with settings. A process-wide lifecycle observer refreshes data on
 * foreground and stops polling on background. The backend property throws unless the session is
 * Ready, so callers must check the session first.
 */
package io.github.garnonor.octopbot.app

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.GroupSummary
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.model.shouldPollBots
import io.github.garnonor.octopbot.net.ChatBackend
import io.github.garnonor.octopbot.net.LynxceBackend
import io.github.garnonor.octopbot.net.OwnKeyList
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.store.BotPreview
import io.github.garnonor.octopbot.store.UserSettings
import io.github.garnonor.octopbot.update.UpdateState
import io.github.garnonor.octopbot.voice.Speaker
import io.github.garnonor.octopbot.voice.VoiceInput
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application), ChatHost {

    private var balanceJob: Job? = null
    private var chatOnScreen: String? = null
    /**
     * Null means the cloud has not been asked yet; useCloud fills it with the first answer.
     */
    private var cloudAvailable: Boolean? = null
    /**
     * The ON_STOP handler cancels this job and sets it back to null, so null means no poll is
     * running.
     */
    private var pollJob: Job? = null
    private var readJob: Job? = null
    private var rechargeOpened = false

    /**
     * The cast throws ClassCastException unless the application is an OctopApplication; store and
     * the other shared services come from it.
     */
    private val app = application as OctopApplication
    private val store = app.store

    val speaker = Speaker(application)

    val voiceInput = VoiceInput(application)

    private val _session = MutableStateFlow<SessionState>(SessionState.Loading)
    val session: StateFlow<SessionState> = _session

    private val _bots = MutableStateFlow<List<BotProfile>>(emptyList())
    val bots: StateFlow<List<BotProfile>> = _bots

    private val _groups = MutableStateFlow<List<GroupSummary>>(emptyList())
    val groups: StateFlow<List<GroupSummary>> = _groups

    private val _replying = MutableStateFlow<Set<String>>(emptySet())
    val replying: StateFlow<Set<String>> = _replying

    private val _models = MutableStateFlow<List<ModelOption>>(emptyList())
    val models: StateFlow<List<ModelOption>> = _models

    /** The wallet balance, or null until one has loaded. */
    private val _balance = MutableStateFlow<BalanceState?>(null)
    val balance: StateFlow<BalanceState?> = _balance

    private val _walletKey = MutableStateFlow<String?>(null)

    /** The threshold to warn about, or null when no alert is due. */
    val lowBalance: StateFlow<Double?> = combine(
        _balance, _walletKey, store.lowBalanceDismissed,
    ) { balance, key, dismissed -> LowBalance.check(balance, key, dismissed) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _usage = MutableStateFlow<UsageState?>(null)
    val usage: StateFlow<UsageState?> = _usage

    private val _creditsRefreshing = MutableStateFlow(false)
    val creditsRefreshing: StateFlow<Boolean> = _creditsRefreshing

    private val _recharging = MutableStateFlow(false)
    val recharging: StateFlow<Boolean> = _recharging

    /** Refreshes on return to the foreground and stops polling when the app goes to the background. */
    private val foreground = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START && session.value is SessionState.Ready) {
            refreshBalance()
            if (shouldPollBots(_bots.value)) refreshDirectory()
        }
        if (event == Lifecycle.Event.ON_STOP) {
            pollJob?.cancel()
            pollJob = null
        }
    }

    private val _refreshing = MutableStateFlow(false)

    val refreshing: StateFlow<Boolean> = _refreshing

    private val _directoryError = MutableStateFlow<String?>(null)
    val directoryError: StateFlow<String?> = _directoryError

    private val _launchReady = MutableStateFlow(false)

    val launchReady: StateFlow<Boolean> = _launchReady

    private val _lastBotId = MutableStateFlow<String?>(null)
    val lastBotId: StateFlow<String?> = _lastBotId

    /**
     * Eagerly mirrors the store from construction; the empty map shows only until the store's
     * first emission.
     */
    val previews: StateFlow<Map<String, BotPreview>> = store.previews
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val settings: StateFlow<UserSettings> = store.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, UserSettings())

    val update: StateFlow<UpdateState> = app.updater.state

    val dismissedUpdate: StateFlow<Int?> = store.dismissedUpdate
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val updateInstalls: Flow<File> = app.updater.installs

    private val _speakingMessage = MutableStateFlow<String?>(null)
    val speakingMessage: StateFlow<String?> = _speakingMessage

    /**
     * With BUFFERED, send does not suspend until the buffer fills, and receiveAsFlow hands each
     * notice to only one collector, so a notice is shown once.
     */
    private val _notices = Channel<String>(Channel.BUFFERED)
    val notices: Flow<String> = _notices.receiveAsFlow()

    private val chats = mutableMapOf<String, ChatSession>()

    init {
        // Restores the saved sign-in: a Lynxce grant first, then a server session,
        // then the phone-only backend.
        viewModelScope.launch {
            // The checks run in order: a grant wins; a server session is used only without a
            // grant; the device backend is used only when neither exists and phoneOnly is true.
            // For example, no grant, no session and phoneOnly false gives null.
            val grant = store.lynxceGrant()
            val backend = when {
                grant != null -> LynxceBackend(grant, store, app.localBots, app.phoneModels)
                else -> store.serverSession()?.let { ServerBackend(it, store) }
                    ?: if (app.phoneModels.phoneOnly) deviceBackend() else null
            }
            // With no backend the session becomes SignedOut and launchReady is set here so the
            // launch screen can move on; otherwise enter takes over.
            if (backend == null) {
                _session.value = SessionState.SignedOut()
                _launchReady.value = true
            } else {
                enter(backend)
            }
        }
        // Watches settings for the life of the view model.
        viewModelScope.launch {
            // settings is a StateFlow, so this receives the current value at once and then every
            // change; an emission that arrives while the session is not Ready changes nothing.
            settings.collect { s ->
                (session.value as? SessionState.Ready)?.backend?.integrations =
                    if (s.integrations) app.localBots else null
            }
        }

        // ProcessLifecycleOwner reports ON_START and ON_STOP for the whole app, not for a single
        // activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(foreground)
    }

    private val _serverKeys = MutableStateFlow<OwnKeyList?>(null)
    private val serverKeys: StateFlow<OwnKeyList?> = _serverKeys

    private val attachmentFiles = AttachmentFiles(application)

    internal val resources: Resources
        get() = AppLocale.resources(app)

    /**
     * error throws IllegalStateException when the session is Loading, SignedOut or any other
     * non-Ready state.
     */
    override val backend: ChatBackend
        get() = (session.value as? SessionState.Ready)?.backend ?: error("Not signed in")

    private var voiceBotId: String? = null

    /** Asks once whether the Lynxce cloud is available and caches the answer. */
    private suspend fun useCloud(): Boolean {
        // Only a call that completes is cached; if lynxceCloudAvailable throws, the field stays
        // null and the next call asks again.
        cloudAvailable?.let { return it }
        return ServerBackend.lynxceCloudAvailable().also { cloudAvailable = it }
    }

}
