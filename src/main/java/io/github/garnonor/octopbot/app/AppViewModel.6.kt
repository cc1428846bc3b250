/*
 * Forwards settings changes to AppStore, relays one-off messages through the notices channel, and
 * drives the app's updater for the UI. Store writes run as coroutines in viewModelScope. Language
 * changes also reach the active session's backend and the notifier.
 */
package io.github.garnonor.octopbot.app

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.SpeechRate
import io.github.garnonor.octopbot.store.TextSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(
    val app: OctopApplication,
    val store: AppStore,
    private val session: StateFlow<SessionState>,
    private val _notices: Channel<String>,
) : AndroidViewModel(app), ChatHost {

    fun setLanguage(tag: String) {
        // After the locale switches, cached tool labels are dropped only when the session is Ready
        // with a ServerBackend; any other state skips that step. The notifier channel and
        // directory are then refreshed.
        AppLocale.set(tag)
        (session.value as? SessionState.Ready)?.backend
            ?.let { it as? ServerBackend }?.forgetToolLabels()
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
            withContext(Dispatchers.IO) { clearLocalCacheFiles() }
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
                notice(getResources().getString(R.string.update_check_failed))
            }
        }
    }

    fun startUpdate() {
        app.updater.update()
    }

    fun cancelUpdateDownload() {
        app.updater.cancelDownload()
    }

}
