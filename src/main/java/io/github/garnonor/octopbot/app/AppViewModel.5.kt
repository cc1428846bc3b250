/*
 * Keeps app-wide UI state: the session with the active chat backend, the bots that backend offers,
 * and chat sessions cached by bot id. The UI observes the session and bots flows. Changes go
 * through saveBot, createGroup and deleteBot, which write to the device-local bot store or the
 * server and then reload the bot list from the backend, so the flow shows the saved result. In
 * saveBot and createGroup, errors are caught and passed to failed instead of being thrown to the
 * caller.
 */
package io.github.garnonor.octopbot.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.net.ChatBackend
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.store.Appearance
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide view model: holds the session with the active [ChatBackend] and the
 * bots that backend offers.
 */
class AppViewModel(application: Application) : AndroidViewModel(application), ChatHost {

    /**
     * The cast throws ClassCastException at construction unless the running Application instance
     * is an OctopApplication.
     */
    private val app = application as OctopApplication
    private val store = app.store

    /** Connection + data state of whichever backend is active. */
    sealed interface SessionState {
        data object Connecting : SessionState
        data class Ready(val backend: ChatBackend) : SessionState
        data class Failed(val message: String) : SessionState
    }

    /**
     * Observers see Connecting until a Ready or Failed value is assigned.
     */
    private val _session = MutableStateFlow<SessionState>(SessionState.Connecting)
    val session: StateFlow<SessionState> = _session

    private val _bots = MutableStateFlow<List<BotProfile>>(emptyList())
    val bots: StateFlow<List<BotProfile>> = _bots.asStateFlow()

    /**
     * deleteBot removes a bot's entry here so the deleted bot's chat session is not kept.
     */
    private val chats = mutableMapOf<String, ChatSession>()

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
                    handle = getResources().getString(R.string.bot_custom_subtitle),
                    look = look,
                    persona = persona.trim(),
                    editable = true,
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
                val updated = original.copy(name = name.trim(), persona = persona.trim(), look = look)
                app.localBots.save(updated)
                updated.id
            }
            // If this reload throws, the catch returns null even though the save above has already
            // happened.
            _bots.value = backend.bots()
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

}
