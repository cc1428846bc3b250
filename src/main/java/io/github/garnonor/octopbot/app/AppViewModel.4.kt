/*
 * Holds the bot directory, credit balance, usage figures and directory error as state flows and
 * runs their network refreshes in viewModelScope. scheduleBotPolling keeps at most one loop that
 * re-fetches bots from a ServerBackend every 1500 ms and saves each fresh list to the AppStore.
 * refreshBalance and refreshCredits both go through loadBalance, and refreshCredits also fetches
 * usage at the same time. Results that arrive after creditAccount has changed are dropped. An
 * Unauthorized ApiException is passed to failed, and any other error becomes banner text or a
 * Failed state.
 */
package io.github.garnonor.octopbot.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.GroupSummary
import io.github.garnonor.octopbot.model.shouldPollBots
import io.github.garnonor.octopbot.net.ApiException
import io.github.garnonor.octopbot.net.CreditAccount
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.DirectoryCache
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application), ChatHost {
    private val _bots = MutableStateFlow<List<BotProfile>>(emptyList())
    val bots: StateFlow<List<BotProfile>> = _bots.asStateFlow()
    private val _groups = MutableStateFlow<List<GroupSummary>>(emptyList())
    val store = AppStore(application)
    private val _balance = MutableStateFlow<BalanceState?>(null)
    val balance: StateFlow<BalanceState?> = _balance.asStateFlow()
    /**
     * Kept so that refreshBalance can skip a second load while one is active, and so that
     * refreshCredits can cancel it and start its own.
     */
    private var balanceJob: Job? = null
    /**
     * A finished loop leaves this reference in place, but it is no longer active, so the next
     * scheduling call starts a new loop.
     */
    private var pollJob: Job? = null
    private val _walletKey = MutableStateFlow<String?>(null)
    private val _usage = MutableStateFlow<UsageState?>(null)
    private val _creditsRefreshing = MutableStateFlow(false)
    /**
     * Cleared after every successful poll and set to the described error after a failed one, so
     * the banner shows only the latest poll's outcome.
     */
    internal val _directoryError = MutableStateFlow<String?>(null)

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
        viewModelScope.launch { retryBotTask(backend, bot, this@AppViewModel) }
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

    private suspend fun loadBalance(account: CreditAccount) {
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
                _usage.value = (_usage.value ?: UsageState()).copy(isRefreshing = true, failed = false)
                val byBot = async { usageByBot(backend) }
                val byModel = async { usageByModel(backend) }
                // Await both before publishing either.
                val bot = byBot.await()
                val model = byModel.await()
                if (creditAccount == account) {
                    _usage.value = UsageState(
                        isRefreshing = false,
                        failed = bot.isFailure || model.isFailure,
                        usageByBot = bot.getOrNull(),
                        usageByModel = model.getOrNull(),
                    )
                }
            }
            refreshedBalance.await()
            // The flag is cleared only after both the usage and the balance have finished, so no
            // new credits refresh can overlap this one.
            _creditsRefreshing.value = false
        }
    }

}
