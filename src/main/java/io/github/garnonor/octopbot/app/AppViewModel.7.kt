/*
 * Acts as the chat host for the app's screens. It persists user choices through the store and
 * turns errors into either a sign-out or a queued notice. It also tracks which bots are still
 * replying, and when a reply ends it updates previews, posts notifications and may read the reply
 * aloud through the speaker. The lateinit fields must be assigned before any of these methods run.
 */
package io.github.garnonor.octopbot.app

import android.app.Application
import android.content.res.Resources
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.device.DeviceConnectors
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.HitlTexts
import io.github.garnonor.octopbot.net.ApiException
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.Previews
import io.github.garnonor.octopbot.store.UserSettings
import io.github.garnonor.octopbot.voice.Speaker
import io.github.garnonor.octopbot.voice.VoiceInput
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application), ChatHost {
    internal lateinit var store: AppStore
    lateinit var settings: StateFlow<UserSettings>
        private set

    lateinit var speaker: Speaker
        private set
    private lateinit var _speakingMessage: MutableStateFlow<String?>
    private var readJob: Job? = null

    private lateinit var _notices: Channel<String>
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

    /**
     * These are the ids of bots with a reply in progress. As a set, two starts for one bot
     * followed by one end leave that bot not replying.
     */
    private lateinit var _replying: MutableStateFlow<Set<String>>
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

    private var chatOnScreen: String? = null

    var voiceBotId: String? = null

    internal lateinit var app: OctopApplication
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

    private lateinit var voiceInput: VoiceInput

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
                replyYouDecide = res.getString(R.string.hitl_reply_you_decide),
                replyClosed = res.getString(R.string.hitl_reply_closed),
                noteApproved = { res.getString(R.string.hitl_note_approved, it) },
                noteDeclined = { res.getString(R.string.hitl_note_declined, it) },
            )
        }

    private lateinit var foreground: LifecycleEventObserver

    override fun onCleared() {
        // The process lifecycle outlives this ViewModel, so the observer must be removed here or
        // it would keep it referenced.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(foreground)
        speaker.release()
        voiceInput.cancel()
    }
}
