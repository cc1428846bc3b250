/*
 * Holds the signed-in session and the lists and wallet data the screens observe, each in a private
 * MutableStateFlow, some exposed read-only. useServer picks a backend, and enter resets
 * per-session state, shows the cached directory at once and then starts network refreshes. signOut
 * tears down polling, reading, voice, chats and wallet state at once, then finishes in a
 * coroutine. refreshDirectory runs only under a Ready session that has a backend, and always ends
 * by scheduling bot polling and marking launch ready, even after a failure.
 */
package io.github.garnonor.octopbot.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.GroupSummary
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.net.ApiException
import io.github.garnonor.octopbot.net.ChatBackend
import io.github.garnonor.octopbot.net.DeviceBackend
import io.github.garnonor.octopbot.net.LynxceBackend
import io.github.garnonor.octopbot.net.OwnKeyList
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.DirectoryCache
import io.github.garnonor.octopbot.voice.VoiceInput
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application), ChatHost {

    private var balanceJob: Job? = null
    private var pollJob: Job? = null
    /**
     * Reset to false by clearWallet, so every new session or sign-out starts with it unset.
     */
    private var rechargeOpened = false
    private val app = getApplication<OctopApplication>()
    private val store: AppStore = app.store
    private val voiceInput = VoiceInput(application)
    private val _session = MutableStateFlow<SessionState>(SessionState.Launching)
    val session: StateFlow<SessionState> = _session

    private val _bots = MutableStateFlow<List<BotProfile>>(emptyList())
    val bots: StateFlow<List<BotProfile>> = _bots
    private val _groups = MutableStateFlow<List<GroupSummary>>(emptyList())
    val groups: StateFlow<List<GroupSummary>> = _groups
    private val _replying = MutableStateFlow<Set<String>>(emptySet())
    private val _models = MutableStateFlow<List<ModelOption>>(emptyList())
    val models: StateFlow<List<ModelOption>> = _models

    private val _balance = MutableStateFlow<BalanceState?>(null)
    private val _walletKey = MutableStateFlow<String?>(null)
    private val _usage = MutableStateFlow<UsageState?>(null)
private val _refreshing = MutableStateFlow(false)
    private val _directoryError = MutableStateFlow<String?>(null)
    private val _launchReady = MutableStateFlow(false)
    private val _lastBotId = MutableStateFlow<String?>(null)

    /**
     * Cleared in both enter and signOut, so chat sessions never carry over from one backend to
     * another.
     */
    private val chats = mutableMapOf<String, ChatSession>()
    private val _serverKeys = MutableStateFlow<OwnKeyList?>(null)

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
        // list instead of throwing out of enter.
        _models.value = if (backend.definesBotsLocally) {
            runCatching { backend.models() }.getOrElse { emptyList() }
        } else {
            emptyList()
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
        val backend = ready.backend ?: return
        pollJob?.cancel()
        pollJob = null
        stopReading()
        voiceInput.cancel()
        chats.clear()
        clearWallet()
        if (backend is DeviceBackend) {
            app.phoneModels.setPhoneOnly(false)
        }
        // Only a non-cloud ServerBackend can reopen. In that case the session is not set to
        // SignedOut here, and what follows is left to finishSignOut.
        val reopen = reopenServer && backend is ServerBackend && !backend.isCloud()
        if (!reopen) {
            _session.value = SessionState.SignedOut(notice = notice)
        }
        viewModelScope.launch {
            finishSignOut(reopen, backend, notice)
        }
    }

    fun switchAccount() {
        val ready = _session.value as? SessionState.Ready
        val backend = ready?.backend
        // For example, a self-hosted server backend signs out with reopenServer true, while a
        // cloud server or any other backend signs out with it false.
        signOut(reopenServer = backend is ServerBackend && !backend.isCloud())
    }

    /** Reloads bots (and groups on a server backend) and caches the result. */
    fun refreshDirectory() {
        val ready = _session.value as? SessionState.Ready ?: return
        val backend = ready.backend ?: return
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

}
