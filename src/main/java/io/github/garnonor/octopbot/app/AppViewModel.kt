/*
 * Holds the app-wide session, wallet, directory and update state for the UI as StateFlows, and
 * restores a saved sign-in when constructed. The first init coroutine picks a Lynxce, server or
 * phone-only backend and either signs out or calls enter. The second keeps the speaker's rate in
 * step with settings. A process-wide lifecycle observer refreshes data on
 * foreground and stops polling on background. The backend property throws unless the session is
 * Ready, so callers must check the session first.
 */
package io.github.garnonor.octopbot.app

import android.app.Application
import android.content.res.Resources
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.device.DeviceConnectors
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.FileAttachment
import io.github.garnonor.octopbot.model.FileCards
import io.github.garnonor.octopbot.model.GroupSummary
import io.github.garnonor.octopbot.model.HitlTexts
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.model.shouldPollBots
import io.github.garnonor.octopbot.net.ApiException
import io.github.garnonor.octopbot.net.ChatBackend
import io.github.garnonor.octopbot.net.CheckoutRefused
import io.github.garnonor.octopbot.net.CreditAccount
import io.github.garnonor.octopbot.net.CreditScenario
import io.github.garnonor.octopbot.net.DeviceBackend
import io.github.garnonor.octopbot.net.LynxceBackend
import io.github.garnonor.octopbot.net.LynxceProtocol
import io.github.garnonor.octopbot.net.ModelKeyStore
import io.github.garnonor.octopbot.net.OwnKeyList
import io.github.garnonor.octopbot.net.PhoneModels
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.net.ServerModelKeys
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.Appearance
import io.github.garnonor.octopbot.store.BotPreview
import io.github.garnonor.octopbot.store.DirectoryCache
import io.github.garnonor.octopbot.store.Previews
import io.github.garnonor.octopbot.store.SpeechRate
import io.github.garnonor.octopbot.store.TextSize
import io.github.garnonor.octopbot.store.UserSettings
import io.github.garnonor.octopbot.update.UpdateState
import io.github.garnonor.octopbot.voice.Speaker
import io.github.garnonor.octopbot.voice.VoiceInput
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base address passed to every cloud-server call below.
 */
private val CLOUD_BASE = "https://bot.lynxce.cn"

/**
 * App-wide view model: holds the session with the active [ChatBackend] and the
 * bots that backend offers.
 */
class AppViewModel(application: Application) : AndroidViewModel(application), ChatHost {

    /**
     * Kept so that refreshBalance can skip a second load while one is active, and so that
     * refreshCredits can cancel it and start its own.
     */
    private var balanceJob: Job? = null
    /** The bot whose chat is on screen; written by chatOnScreen. */
    private var chatOnScreen: String? = null
    /**
     * Null means the cloud has not been asked yet; useCloud fills it with the first answer.
     */
    private var cloudAvailable: Boolean? = null
    /**
     * The ON_STOP handler cancels this job and sets it back to null, so null means no poll is
     * running. A finished loop leaves this reference in place, but it is no longer active, so the
     * next scheduling call starts a new loop.
     */
    private var pollJob: Job? = null
    private var readJob: Job? = null
    /**
     * Reset to false by clearWallet, so every new session or sign-out starts with it unset.
     */
    private var rechargeOpened = false

    /**
     * The cast throws ClassCastException unless the application is an OctopApplication; store and
     * the other shared services come from it.
     */
    internal val app: OctopApplication = application as OctopApplication
    internal val store: AppStore = app.store

    val speaker = Speaker(application)

    val voiceInput = VoiceInput(application)

    /**
     * Starts as Loading, and every getter below treats any state other than Ready as signed out.
     */
    internal val _session = MutableStateFlow<SessionState>(SessionState.Loading)
    val session: StateFlow<SessionState> = _session

    private val _bots = MutableStateFlow<List<BotProfile>>(emptyList())
    val bots: StateFlow<List<BotProfile>> = _bots

    private val _groups = MutableStateFlow<List<GroupSummary>>(emptyList())
    val groups: StateFlow<List<GroupSummary>> = _groups

    /**
     * These are the ids of bots with a reply in progress. As a set, two starts for one bot
     * followed by one end leave that bot not replying.
     */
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

    /**
     * Cleared after every successful poll and set to the described error after a failed one, so
     * the banner shows only the latest poll's outcome.
     */
    internal val _directoryError = MutableStateFlow<String?>(null)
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

    /**
     * Cleared in both enter and signOut, so chat sessions never carry over from one backend to
     * another. deleteBot removes a bot's entry here so the deleted bot's chat session is not kept.
     */
    private val chats = mutableMapOf<String, ChatSession>()

    /** The signed-in user's own-keys list; null until it has loaded for the current session. */
    internal val _serverKeys = MutableStateFlow<OwnKeyList?>(null)
    val serverKeys: StateFlow<OwnKeyList?> = _serverKeys

    private val attachmentFiles = AttachmentFiles(application)

    /** The bot of the voice conversation on screen, which is not read aloud automatically. */
    var voiceBotId: String? = null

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
            // change.
            settings.collect { speaker.setRate(it.speechRate.rate) }
        }

        // ProcessLifecycleOwner reports ON_START and ON_STOP for the whole app, not for a single
        // activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(foreground)
    }

    internal val resources: Resources
        get() = AppLocale.resources(app)

    /**
     * error throws IllegalStateException when the session is Loading, SignedOut or any other
     * non-Ready state.
     */
    override val backend: ChatBackend
        get() = (session.value as? SessionState.Ready)?.backend ?: error("Not signed in")

    /** Asks once whether the Lynxce cloud is available and caches the answer. */
    private suspend fun useCloud(): Boolean {
        // Only a call that completes is cached; if lynxceCloudAvailable throws, the field stays
        // null and the next call asks again.
        cloudAvailable?.let { return it }
        return ServerBackend.lynxceCloudAvailable().also { cloudAvailable = it }
    }

    /*
     * Routes every sign-in, code request and phone-only start either to the cloud server or to a
     * direct Lynxce backend, depending on useCloud, and then passes the resulting backend to enter.
     * The properties below all read the current session value and cast it to Ready, so each one
     * returns null until a session is Ready. The own-keys list lives in its own flow, which
     * setServerKeys overwrites and refreshServerKeys refills.
     */

    /** Sign in to Lynxce, through the cloud server or directly, and enter the session. */
    suspend fun signInLynxce(account: String, password: String) {
        // Both branches end in enter, so enter is never reached if a sign-in call throws.
        if (useCloud()) {
            val backend = ServerBackend.signInWithLynxce(CLOUD_BASE, account, password, store)
            enter(backend)
        } else {
            enter(LynxceBackend.signIn(account, password, store, app.localBots, app.phoneModels))
        }
    }

    /** Request a sign-in code for [target], through the cloud server or directly. */
    suspend fun requestLynxceCode(target: LynxceProtocol.Target) {
        // The cloud call receives only target.value, while the direct call takes the whole target.
        if (useCloud()) ServerBackend.requestLynxceCode(CLOUD_BASE, target.value)
        else LynxceBackend.requestCode(target)
    }

    /** Complete sign-in with the code sent to [target]. */
    suspend fun signInLynxceCode(target: LynxceProtocol.Target, code: String) {
        // The backend is chosen first and then entered once by the shared call below.
        val backend = if (useCloud()) ServerBackend.signInWithLynxceCode(CLOUD_BASE, target.value, code, store)
        else LynxceBackend.signIn(target, code, store, app.localBots, app.phoneModels)
        enter(backend)
    }

    /** The phone's model registry. */
    val phoneModels: PhoneModels get() = app.phoneModels

    /**
     * Builds a new backend on every call, labelled with the account_device string resource.
     */
    private fun deviceBackend() = DeviceBackend(
        app.localBots, app.phoneModels, app.deviceConversations,
        resources.getString(R.string.account_device)
    )

    /** Start an on-device session: remember the choice and enter with the device backend. */
    fun usePhoneOnly() {
        // The flag is set before the launch, so the phone-only choice is recorded even before
        // enter runs.
        app.phoneModels.phoneOnly = true
        viewModelScope.launch { enter(deviceBackend()) }
    }

    /** The API-key store for the signed-in session — the server's for a server backend, the
     *  phone store otherwise, `null` when signed out. */
    val modelKeys: ModelKeyStore?
        get() = when (val s = (session.value as? SessionState.Ready)?.backend) {
            is ServerBackend -> ServerModelKeys(s, app.phoneModels.bundled)
            // Null comes only from a missing Ready backend, and any backend other than
            // ServerBackend, such as a DeviceBackend, falls through to the phone's own store.
            null -> null
            else -> app.phoneModels
        }

    /** Record the server's keys list. */
    fun setServerKeys(keys: OwnKeyList) {
        // Collectors of serverKeys see the new list unless it equals the current one.
        _serverKeys.value = keys
    }

    /** Re-fetch the signed-in account's server-held keys into [serverKeys], unless the keys
     *  live on the phone. */
    private fun refreshServerKeys() {
        // Returns when signed out (modelKeys is null) or when the keys are on the phone. Otherwise
        // the fetch runs in viewModelScope and is cancelled along with the view model.
        val s = modelKeys?.takeIf { !it.onPhone } ?: return
        viewModelScope.launch { refreshServerKeys(s, this@AppViewModel) }
    }

    /** The signed-in server backend, or `null`. */
    val server: ServerBackend?
        get() = (session.value as? SessionState.Ready)?.backend as? ServerBackend

    /** The signed-in cloud server, or `null`. */
    val cloudServer: ServerBackend?
        get() = server?.takeIf { it.isCloud }

    /** The credit account: a Lynxce backend or a cloud server, `null` otherwise. */
    val creditAccount: CreditAccount?
        get() = when (val backend = (session.value as? SessionState.Ready)?.backend) {
            is LynxceBackend -> backend
            is ServerBackend -> if (backend.isCloud) backend else null
            else -> null
        }

    /*
     * Holds the signed-in session and the lists and wallet data the screens observe, each in a private
     * MutableStateFlow, some exposed read-only. useServer picks a backend, and enter resets
     * per-session state, shows the cached directory at once and then starts network refreshes. signOut
     * tears down polling, reading, voice, chats and wallet state at once, then finishes in a
     * coroutine. refreshDirectory runs only under a Ready session that has a backend, and always ends
     * by scheduling bot polling and marking launch ready, even after a failure.
     */

    fun useServer(backend: ServerBackend) {
        viewModelScope.launch {
            // Leaving a different Lynxce session signs it out and drops its cached data first.
            val current = (session.value as? SessionState.Ready)?.backend
                ?.takeIf { it !== backend && it is LynxceBackend }
            if (current != null) {
                current.signOut()
                store.clearCaches()
            }
            enter(backend)
        }
    }

    private suspend fun enter(backend: ChatBackend) {
        chats.clear()
        clearWallet()
        _replying.value = emptySet()
        _directoryError.value = null
        val cached = store.directory()
        _bots.value = cached?.bots ?: emptyList()
        _groups.value = cached?.groups ?: emptyList()
        _lastBotId.value = store.lastBot()
        // The session must be Ready before the next call, because refreshDirectory returns at once
        // otherwise.
        _session.value = SessionState.Ready(backend)
        refreshDirectory()
        // Only backends that define bots locally get a model list. A failing fetch gives an empty
        // list instead of throwing out of enter. It runs in viewModelScope, so it finishes when the
        // screen that signed in goes away.
        _models.value = emptyList()
        if (backend.definesBotsLocally) {
            viewModelScope.launch { _models.value = runCatching { backend.models() }.getOrElse { emptyList() } }
        }
        // Cleared before the refresh so keys from the previous backend are not shown while new
        // ones load.
        _serverKeys.value = null
        refreshServerKeys()
        refreshBalance()
    }

    private fun clearWallet() {
        balanceJob?.cancel()
        balanceJob = null
        _balance.value = null
        _walletKey.value = null
        _usage.value = null
        rechargeOpened = false
    }

    fun signOut(notice: String? = null, reopenServer: Boolean = false) {
        // Does nothing unless the session is Ready and has a backend, so repeated calls after
        // sign-out are no-ops.
        val ready = _session.value as? SessionState.Ready ?: return
        val backend = ready.backend
        pollJob?.cancel()
        pollJob = null
        stopReading()
        voiceInput.cancel()
        chats.clear()
        clearWallet()
        if (backend is DeviceBackend) {
            app.phoneModels.phoneOnly = false
        }
        // Only a non-cloud ServerBackend can reopen. In that case the session is not set to
        // SignedOut here, and what follows is left to the signOut job (SignOut.kt).
        val reopen = reopenServer && backend is ServerBackend && !backend.isCloud
        if (!reopen) {
            _session.value = SessionState.SignedOut(notice = notice)
        }
        viewModelScope.launch {
            signOut(this@AppViewModel, backend, reopen, notice)
        }
    }

    fun switchAccount() {
        val ready = _session.value as? SessionState.Ready
        val backend = ready?.backend
        // For example, a self-hosted server backend signs out with reopenServer true, while a
        // cloud server or any other backend signs out with it false.
        signOut(reopenServer = backend is ServerBackend && !backend.isCloud)
    }

    /** Reloads bots (and groups on a server backend) and caches the result. */
    fun refreshDirectory() {
        val ready = _session.value as? SessionState.Ready ?: return
        val backend = ready.backend
        viewModelScope.launch {
            _refreshing.value = true
            runCatching {
                val fetchedBots = backend.bots()
                // Only a ServerBackend has groups. Other backends always store an empty group
                // list.
                val fetchedGroups = if (backend is ServerBackend) backend.groups() else emptyList()
                _bots.value = fetchedBots
                _groups.value = fetchedGroups
                _directoryError.value = null
                // The cache is written only after both fetches succeed, so a failed refresh leaves
                // the earlier cached directory in place.
                store.setDirectory(DirectoryCache(fetchedBots, fetchedGroups))
            }.onFailure { error ->
                if (error is ApiException && error.kind == ApiException.Kind.Unauthorized) {
                    // An Unauthorized error is passed to failed. Any other error only sets a
                    // readable message and keeps the bots and groups already shown.
                    failed(error)
                } else {
                    _directoryError.value = describe(resources, error)
                }
            }
            // These last steps run after both success and failure, so the refreshing flag is
            // always cleared and launch is marked ready even if the refresh failed.
            _refreshing.value = false
            scheduleBotPolling()
            _launchReady.value = true
        }
    }

    /*
     * Holds the bot directory, credit balance, usage figures and directory error as state flows and
     * runs their network refreshes in viewModelScope. scheduleBotPolling keeps at most one loop that
     * re-fetches bots from a ServerBackend every 1500 ms and saves each fresh list to the AppStore.
     * refreshBalance and refreshCredits both go through loadBalance, and refreshCredits also fetches
     * usage at the same time. Results that arrive after creditAccount has changed are dropped. An
     * Unauthorized ApiException is passed to failed, and any other error becomes banner text or a
     * Failed state.
     */

    /**
     * Start/stop the poll loop: it runs while the bot list needs polling and
     * the app is at least started. One loop at most: a running loop is left
     * alone. Errors keep the last-good list and show a banner; an
     * unauthorized error is reported and ends the loop.
     */
    private fun scheduleBotPolling() {
        if (!shouldPollBots(_bots.value) ||
            !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            pollJob?.cancel()
            pollJob = null
            return
        }
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            // The condition is checked again with the list just fetched, so a refresh that no
            // longer needs polling ends the loop after it has been saved.
            while (shouldPollBots(_bots.value)) {
                delay(1500L)
                // The backend is read again on each pass, so leaving the Ready state or switching
                // to a non-server backend stops polling at the next tick.
                val backend = (session.value as? SessionState.Ready)?.backend as? ServerBackend
                    ?: break
                try {
                    val fresh = backend.bots()
                    _bots.value = fresh
                    _directoryError.value = null
                    // Persist the fresh list: poll changes must survive a restart.
                    store.setDirectory(DirectoryCache(fresh, _groups.value))
                } catch (e: CancellationException) {
                    // Rethrown so that the cancel in the stop branch ends the loop instead of
                    // being shown as a directory error.
                    throw e
                } catch (error: Exception) {
                    if (error is ApiException && error.kind == ApiException.Kind.Unauthorized) {
                        failed(error)
                        break
                    }
                    // Other errors do not stop the loop, so the fetch is tried again after the
                    // next 1500 ms delay.
                    _directoryError.value = describe(resources, error)
                }
            }
        }
    }

    /** Retry a bot on the server backend. */
    fun retryBot(bot: BotProfile) {
        val backend = (session.value as? SessionState.Ready)?.backend as? ServerBackend ?: return
        // The backend is captured when this is called, so the retry runs against that session even
        // if it changes meanwhile.
        viewModelScope.launch { retryBot(backend, bot, this@AppViewModel) }
    }

    /**
     * Refresh the credit balance unless a refresh is already running; with
     * no credit account the balance is cleared.
     */
    fun refreshBalance() {
        val account = creditAccount
        if (account == null) {
            // Not applicable: earlier-account data must not linger.
            _balance.value = null
            return
        }
        if (balanceJob?.isActive == true) return
        balanceJob = viewModelScope.launch { loadBalance(account) }
    }

    internal suspend fun loadBalance(account: CreditAccount) {
        // Keep the last value on screen during in-flight states; only the
        // no-data-yet state shows the spinner.
        if (_balance.value !is BalanceState.Value) _balance.value = BalanceState.Loading
        // The call and its conversion to Double are wrapped together, so a failure in either ends
        // up in the onFailure branch.
        val result = runCatching { account.balance().toDouble() }
        // `runCatching` also catches the coroutine machinery's own
        // `CancellationException`s; cancellation must always propagate.
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        // The account is compared by equality. If the user switched accounts while the call was
        // running, the result is thrown away rather than shown under the new account.
        if (creditAccount != account) return
        result
            .onSuccess {
                _balance.value = BalanceState.Value(it)
                val wallet = account.walletKey
                _walletKey.value = wallet
                // The low-balance reset is scheduled only when the account has a wallet key, and
                // it receives the same key that was just published.
                if (wallet != null) scheduleLowBalanceReset(wallet)
            }
            .onFailure {
                // Dead session mid-refresh.
                if (it is ApiException && it.kind == ApiException.Kind.Unauthorized) {
                    failed(it)
                    return
                }
                // A failure replaces any earlier Value, so the screen stops showing a balance that
                // could not be confirmed.
                _balance.value = BalanceState.Failed
            }
    }

    /**
     * Re-arms the low-balance warning of [wallet] when its dismissal's cooldown lapses; nothing
     * to do while the wallet's warning was never dismissed.
     */
    private fun scheduleLowBalanceReset(wallet: String) {
        val dismissedAt = store.lowBalanceDismissed.value[wallet] ?: return
        val remaining = dismissedAt + LOW_BALANCE_COOLDOWN_MS - System.currentTimeMillis()
        viewModelScope.launch { scheduleLowBalanceReset(remaining, this@AppViewModel, wallet, dismissedAt) }
    }

    /** Hides the low-balance warning of the current wallet for the cooldown. */
    fun dismissLowBalance() {
        val wallet = _walletKey.value ?: return
        store.dismissLowBalance(wallet)
        scheduleLowBalanceReset(wallet)
    }

    /**
     * Refresh the credits-screen data: the balance and, on a server backend,
     * the usage by bot and by model, fetched concurrently. One refresh at a
     * time; usage fetched under an account that is no longer current is
     * dropped.
     */
    fun refreshCredits() {
        val account = creditAccount ?: return
        if (_creditsRefreshing.value) return
        val backend = (session.value as? SessionState.Ready)?.backend as? ServerBackend
        // The flag is set before the coroutine is launched, so a second call that comes in before
        // the launched work starts still returns early.
        _creditsRefreshing.value = true
        viewModelScope.launch {
            // Cancel an in-flight balance refresh; this one loads it again.
            balanceJob?.cancel()
            // This runs as a child of the coroutine, so the balance loads at the same time as the
            // two usage fetches below.
            val refreshedBalance = async { loadBalance(account) }
            if (backend == null) {
                // No usage data without a server backend: clear the section.
                _usage.value = null
            } else {
                // While refreshing, keep whatever is on screen.
                _usage.value = (_usage.value ?: UsageState()).copy(loading = true, failed = false)
                val byBot = async { runCatching { backend.usage("by_agent") } }
                val byModel = async { runCatching { backend.usage("by_model") } }
                // Await both before publishing either.
                val bot = byBot.await()
                val model = byModel.await()
                if (creditAccount == account) {
                    _usage.value = UsageState(
                        loading = false,
                        failed = bot.isFailure || model.isFailure,
                        byBot = bot.getOrNull(),
                        byModel = model.getOrNull(),
                    )
                }
            }
            refreshedBalance.await()
            // The flag is cleared only after both the usage and the balance have finished, so no
            // new credits refresh can overlap this one.
            _creditsRefreshing.value = false
        }
    }

    /**
     * Opens the credit account's checkout page (optionally for [scenario]) through [open]. A
     * refused link and any other failure become notices.
     */
    fun recharge(scenario: CreditScenario? = null, open: (String) -> Unit) {
        val account = creditAccount ?: return
        if (_recharging.value) return
        _recharging.value = true
        viewModelScope.launch {
            runCatching { account.checkoutUrl(scenario) }
                .onSuccess {
                    rechargeOpened = true
                    open(it)
                }
                .onFailure {
                    when {
                        it is CancellationException -> throw it
                        it is ApiException && it.kind == ApiException.Kind.Unauthorized -> failed(it)
                        it is CheckoutRefused -> notice(resources.getString(R.string.recharge_link_refused))
                        else -> notice(resources.getString(R.string.recharge_unavailable))
                    }
                }
            _recharging.value = false
        }
    }

    /** Asks the credit account to delete the account; on success signs out. */
    fun deleteAccount() {
        val account = creditAccount ?: return
        viewModelScope.launch { DeleteAccountJob(account, this@AppViewModel).run() }
    }

    /*
     * Keeps app-wide UI state: the session with the active chat backend, the bots that backend offers,
     * and chat sessions cached by bot id. The UI observes the session and bots flows. Changes go
     * through saveBot, createGroup and deleteBot, which write to the device-local bot store or the
     * server and then reload the bot list from the backend, so the flow shows the saved result. In
     * saveBot and createGroup, errors are caught and passed to failed instead of being thrown to the
     * caller.
     */

    /** Bot by id, from the directory. */
    override fun bot(id: String): BotProfile? = _bots.value.firstOrNull { it.id == id }

    /** The chat with [botId], kept for the session. */
    fun chat(botId: String): ChatSession =
        chats.getOrPut(botId) { ChatSession(botId, viewModelScope, this) }

    /**
     * Whether the chat with [botId] is on screen. A reply that ends in a chat on screen is not
     * marked unread; opening a chat marks its preview read and remembers the bot as the last one.
     */
    fun chatOnScreen(botId: String, onScreen: Boolean) {
        if (!onScreen) {
            if (chatOnScreen == botId) chatOnScreen = null
            return
        }
        chatOnScreen = botId
        _lastBotId.value = botId
        viewModelScope.launch {
            store.setLastBot(botId)
            store.updatePreviews { previews ->
                val preview = previews[botId]
                if (preview == null || !preview.unread) previews else previews + (botId to preview.copy(unread = false))
            }
        }
    }

    // ─── Appearance ─────────────────────────────────────────────────────────

    fun setAppearance(value: Appearance) {
        // Apply immediately so the whole app flips before the preference write lands.
        AppCompatDelegate.setDefaultNightMode(value.nightMode)
        viewModelScope.launch { store.setAppearance(value) }
    }

    // ─── Bot management ─────────────────────────────────────────────────────

    /**
     * Create a bot (null [original]) or edit one. In server mode a new bot is
     * created on the server, otherwise it is saved on the device. A bot that is
     * not device-local only gets its look changed. Returns the saved id, or null
     * on failure.
     */
    suspend fun saveBot(original: BotProfile?, name: String, persona: String, look: Look): String? {
        // A local val lets the `is ServerBackend` check smart-cast, and every branch and the
        // reload below use this same instance.
        val backend = backend
        return try {
            val id = if (original == null && backend is ServerBackend) {
                // A new bot in server mode is created on the server.
                backend.createBot(name.trim(), persona.trim(), look)
            } else if (original == null) {
                // The id is "bot-" followed by a lowercased random UUID, and the handle comes from
                // a string resource rather than user input.
                val bot = BotProfile(
                    id = "bot-${UUID.randomUUID().toString().lowercase()}",
                    name = name.trim(),
                    subtitle = resources.getString(R.string.bot_custom_subtitle),
                    look = look,
                    systemPrompt = persona.trim(),
                    isLocal = true,
                )
                app.localBots.save(bot)
                bot.id
            } else if (!original.isLocal) {
                // Only the look of a bot that is not device-local can be changed.
                backend.setLook(original, look)
                original.id
            } else {
                // copy keeps the original id and every field not listed, so the edited bot is
                // saved under its existing id.
                val updated = original.copy(name = name.trim(), systemPrompt = persona.trim(), look = look)
                app.localBots.save(updated)
                updated.id
            }
            // If this reload throws, the catch returns null even though the save above has already
            // happened.
            _bots.value = backend.bots()
            // A bot made on a server is polled until it is ready.
            scheduleBotPolling()
            id
        } catch (t: Throwable) {
            failed(t)
            null
        }
    }

    /** Create a group from a name and selected bots. Server mode only. */
    suspend fun createGroup(name: String, members: List<BotProfile>): Boolean {
        // Returns false without calling failed when no session is Ready or the backend is not a
        // ServerBackend.
        val backend = (session.value as? SessionState.Ready)?.backend as? ServerBackend ?: return false
        val created = try {
            backend.createGroup(name, members)
            true
        } catch (t: Throwable) {
            failed(t)
            false
        }
        // refreshDirectory runs outside the try, so its exceptions reach the caller.
        if (created) refreshDirectory()   // reload chats so the new group shows up
        return created
    }

    fun deleteBot(bot: BotProfile) {
        // Bots that are not device-local are ignored with no error, and failures in the launched
        // block are not caught here.
        if (!bot.isLocal) return
        viewModelScope.launch {
            app.localBots.delete(bot.id)
            chats.remove(bot.id)
            _bots.value = backend.bots()
        }
    }

    // ─── Reply files ────────────────────────────────────────────────────────

    /** The attachment's file on the phone, downloaded from the server the first time. */
    private suspend fun download(attachment: FileAttachment): File {
        val file = attachmentFiles.fileFor(attachment)
        if (file.exists()) return file
        val server = server ?: error("Not signed in to a server")
        // Written under another name first, so a broken download is never taken for the file.
        val partial = File(file.parentFile, file.name + ".part")
        withContext(Dispatchers.IO) { file.parentFile?.mkdirs() }
        server.downloadFile(attachment.url, partial)
        withContext(Dispatchers.IO) { partial.renameTo(file) }
        return file
    }

    /** The attachment's size in bytes: the one it carries, else the server's; null when unknown. */
    suspend fun attachmentSize(attachment: FileAttachment): Long? =
        attachment.size ?: server?.fileSize(attachment.url)

    /** The attachment's file for a preview, or null when it cannot be downloaded. */
    suspend fun attachmentFile(attachment: FileAttachment): File? = try {
        download(attachment)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * Downloads the attachment and hands the file and its MIME type to [open] (open, show or
     * share it); a failure becomes a notice.
     */
    fun openAttachment(attachment: FileAttachment, open: (File, String) -> Unit) {
        viewModelScope.launch {
            runCatching { download(attachment) }
                .onSuccess { open(it, AttachmentFiles.mimeOf(attachment)) }
                .onFailure { failed(it) }
        }
    }

    /** Opens a workspace file link of a reply: downloads it and hands it to [open]. */
    fun openWorkspaceFile(uri: String, open: (File, String) -> Unit) {
        // Named after the last segment of its path, as the reply's file links are.
        val name = FileCards.queryValue(uri, "path")?.let(FileCards::baseName)?.takeIf(String::isNotEmpty) ?: "file"
        openAttachment(FileAttachment(url = uri, name = name), open)
    }

    /** Saves the attachment into the document [target] the user picked (before Android 10). */
    fun saveAttachmentTo(attachment: FileAttachment, target: Uri) {
        viewModelScope.launch {
            runCatching { download(attachment) }
                .onSuccess { CopyAttachmentJob(this@AppViewModel, it, target).run() }
                .onFailure { failed(it) }
        }
    }

    /*
     * Forwards settings changes to AppStore, relays one-off messages through the notices channel, and
     * drives the app's updater for the UI. Store writes run as coroutines in viewModelScope. Language
     * changes also reach the active session's backend and the notifier.
     */

    fun setLanguage(tag: String) {
        // After the locale switches, cached tool labels are dropped only when the session is Ready
        // with a ServerBackend; any other state skips that step. The notifier channel and
        // directory are then refreshed.
        AppLocale.set(tag)
        server?.forgetToolLabels()
        app.notifier.updateChannel()
        refreshDirectory()
    }

    fun notice(message: String) {
        // trySend never suspends, so a message is dropped if the channel cannot accept it.
        _notices.trySend(message)
    }

    /**
     * Each setter returns the launched Job; the write completes asynchronously and is cancelled if
     * the view model is cleared.
     */
    fun setReadAloud(value: Boolean) = viewModelScope.launch { store.setReadAloud(value) }
    fun setTextSize(value: TextSize) = viewModelScope.launch { store.setTextSize(value) }
    fun setHaptics(value: Boolean) = viewModelScope.launch { store.setHaptics(value) }
    fun setExpandReasoning(value: Boolean) =
        viewModelScope.launch { store.setExpandReasoning(value) }

    fun setSpeechRate(value: SpeechRate) = viewModelScope.launch { store.setSpeechRate(value) }

    fun clearLocalCache(done: String) {
        viewModelScope.launch {
            // Reading stops before previews are cleared, file deletion runs on the IO dispatcher,
            // and the caller's message is posted only after every step finishes.
            stopReading()
            store.clearPreviews()
            // listFiles() returns null when the directory can't be listed, so nothing is deleted then;
            // cacheDir itself is kept.
            withContext(Dispatchers.IO) { app.cacheDir.listFiles()?.forEach { it.deleteRecursively() } }
            notice(done)
        }
    }

    fun setNotifications(value: Boolean) = viewModelScope.launch { store.setNotifications(value) }
    fun setDeviceHealth(value: Boolean) = viewModelScope.launch { store.setDeviceHealth(value) }
    fun setDeviceCalendar(value: Boolean) =
        viewModelScope.launch { store.setDeviceCalendar(value) }

    /** Manual update check; posts a notice when the check reports failure. */
    fun checkForUpdates() {
        viewModelScope.launch {
            // A false result from the check is treated as failure.
            if (!app.updater.check(true)) {
                notice(resources.getString(R.string.update_check_failed))
            }
        }
    }

    fun startUpdate() {
        app.updater.update()
    }

    fun cancelUpdateDownload() {
        app.updater.cancelDownload()
    }

    /*
     * Acts as the chat host for the app's screens. It persists user choices through the store and
     * turns errors into either a sign-out or a queued notice. It also tracks which bots are still
     * replying, and when a reply ends it updates previews, posts notifications and may read the reply
     * aloud through the speaker.
     */

    fun dismissUpdate(versionCode: Int): Job = viewModelScope.launch {
        store.setDismissedUpdate(versionCode)
    }

    fun setReceiveBeta(value: Boolean): Job = viewModelScope.launch {
        store.setReceiveBeta(value)
        // The update check runs only after the new beta preference is stored, so it sees the new
        // value.
        app.updater.check(false)
    }

    fun setModel(value: String?): Job = viewModelScope.launch {
        store.setModel(value)
    }

    /**
     * When the backend does not define bots locally, no model is ever reported, whatever the
     * settings hold.
     */
    override suspend fun model(): String? =
        if (backend.definesBotsLocally) settings.first().model else null

    override fun failed(error: Throwable) {
        // An unauthorized error ends the session instead of showing a notice, since later calls
        // would fail the same way.
        if (error is ApiException && error.kind == ApiException.Kind.Unauthorized) {
            signOut(describe(resources, error))
        } else {
            // trySend does not suspend, so a notice is dropped if the channel cannot accept it.
            _notices.trySend(describe(resources, error))
        }
    }

    override fun replyStarted(botId: String) {
        _replying.update { it + botId }
    }

    override fun replyEnded(bot: BotProfile, messageId: String, text: String?) {
        _replying.update { it - bot.id }
        creditAccount?.let { refreshBalance() }
        text ?: return
        // This is read before launching, so the preview reflects whether the chat was on screen
        // when the reply ended.
        val onScreen = chatOnScreen == bot.id
        viewModelScope.launch {
            store.updatePreviews { Previews.replyFinished(it, bot.id, text, System.currentTimeMillis(), onScreen) }
            val current = settings.first()
            if (current.notifications) app.notifier.replyFinished(bot.id, bot.name, text)
            // A reply is spoken only when read-aloud is on, the bot is not the current voice bot,
            // and the app is in the foreground.
            if (current.readAloud && voiceBotId != bot.id && app.notifier.isInForeground) {
                readAloud(messageId = messageId, text = text)
            }
        }
    }

    override val device: DeviceConnectors get() = app.device

    fun readAloud(messageId: String, text: String) {
        // Cancelling the previous job first keeps only one message speaking at a time.
        readJob?.cancel()
        _speakingMessage.value = messageId
        readJob = viewModelScope.launch {
            try {
                speaker.speak(text, backend)
            } finally {
                // Only clear the marker if no newer message has taken over.
                if (_speakingMessage.value == messageId) _speakingMessage.value = null
            }
        }
    }

    fun stopReading() {
        readJob?.cancel()
        readJob = null
        speaker.stop()
        // Unlike the finally block in readAloud, this clears the marker whatever message it held.
        _speakingMessage.value = null
    }

    override val hitlTexts: HitlTexts
        get() {
            val res: Resources = resources
            return HitlTexts(
                youDecide = res.getString(R.string.hitl_reply_you_decide),
                closed = res.getString(R.string.hitl_reply_closed),
                approved = { res.getString(R.string.hitl_note_approved, it) },
                declined = { res.getString(R.string.hitl_note_declined, it) },
            )
        }

    override fun onCleared() {
        // The process lifecycle outlives this ViewModel, so the observer must be removed here or
        // it would keep it referenced.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(foreground)
        speaker.release()
        voiceInput.cancel()
    }
}
