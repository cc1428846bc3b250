package io.github.garnonor.octopbot.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.garnonor.octopbot.net.Mentions
import io.github.garnonor.octopbot.net.ServerBackend
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One open group chat: timeline + drafts + memory + goal.
 */
class GroupRoom(
    private val server: ServerBackend,
    private val groupId: String,
    private val host: ChatHost,
) : ViewModel() {
    private val _state = MutableStateFlow(GroupRoomState())
    val state: StateFlow<GroupRoomState> = _state

    private var inFlight = 0

    /**
     * Until when to poll fast. The window is counted from the end of the latest
     * send.
     */
    private var fastUntil = 0L

    init {
        viewModelScope.launch {
            while (true) {
                try {
                    refresh()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown, so the loop stops together with the room.
                    throw e
                } catch (e: Throwable) {
                    host.failed(e)
                    // After an error, wait a full idle interval and try again.
                    delay(IDLE_MS)
                    continue
                }
                // While sends are in flight, drafts are not empty or the fast window has not
                // lapsed, poll often; otherwise rarely.
                val hot = inFlight > 0 ||
                    _state.value.drafts.isNotEmpty() ||
                    System.currentTimeMillis() < fastUntil
                // After a send finishes, polling runs every 2.5 s for 15 s, about six polls, then
                // falls back to every 10 s.
                delay(if (hot) BUSY_MS else IDLE_MS)
            }
        }
    }

    /** Pulls the new messages after the cursor, and the current drafts. */
    private suspend fun refresh() {
        val page = server.groupMessages(groupId, GroupTimeline.cursor(_state.value))
        val drafts = server.groupDrafts(groupId)
        // Merges the page into the current state and keeps only the drafts that are not blank.
        while (true) {
            val current = _state.value
            // Blank drafts are dropped, so they never keep polling fast.
            val merged = GroupTimeline.merge(current, page).copy(drafts = drafts.filterNot { it.text.isBlank() })
            // The page is fetched once, but the merge is redone against the latest state on each
            // try, so pending or goal changes made meanwhile by send, mark or loadInfo are not
            // lost.
            if (_state.compareAndSet(current, merged)) break
        }
    }

    fun loadInfo() {
        viewModelScope.launch {
            try {
                val goal = server.groupGoal(groupId)
                val memory = server.groupMemory(groupId)
                _state.update { it.copy(goal = goal, memory = memory) }
            } catch (e: Throwable) {
                host.failed(e)
            }
        }
    }

    /** Returns false when nothing is left to send once whitespace is trimmed. */
    fun send(text: String, members: List<Mentions.Member>): Boolean {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return false
        val post = GroupPost(
            requestId = UUID.randomUUID().toString(),
            text = trimmed,
            mentionIds = Mentions.resolve(trimmed, members),
            createdAt = System.currentTimeMillis(),
        )
        // The post joins pending before the network call, so mark can flag it if the send fails.
        _state.update { it.copy(pending = it.pending + post) }
        deliver(post)
        return true
    }

    fun retry(requestId: String) {
        // Only posts marked failed can be retried, and the same requestId is sent again; an
        // unknown or still-sending id is ignored.
        val post = _state.value.pending.firstOrNull { it.requestId == requestId && it.failed } ?: return
        // The failed flag is cleared first so a second retry on the same post does nothing.
        mark(requestId, failed = false)
        deliver(post.copy(failed = false))
    }

    private fun deliver(post: GroupPost) {
        inFlight++
        viewModelScope.launch {
            runCatching {
                server.postGroupMessage(groupId, post.requestId, post.text, post.mentionIds)
            }.onFailure { e ->
                // The post stays pending, marked failed, so it can be retried.
                mark(post.requestId, failed = true)
                host.failed(e)
            }
            // The counter is lowered whether or not the post failed, because runCatching catches
            // the error, so a failed send does not keep polling fast forever.
            inFlight--
            fastUntil = System.currentTimeMillis() + FAST_WINDOW_MS
            // Errors from this extra refresh are dropped here; the polling loop reports its own
            // failures.
            runCatching { refresh() }
        }
    }

    private fun mark(requestId: String, failed: Boolean) {
        _state.update { s ->
            s.copy(pending = s.pending.map {
                if (it.requestId == requestId) it.copy(failed = failed) else it
            })
        }
    }

    companion object {
        // Poll interval while active.
        private const val BUSY_MS = 2_500L
        // Poll interval when idle and after an error.
        private const val IDLE_MS = 10_000L
        // How long fast polling lasts after a send.
        private const val FAST_WINDOW_MS = 15_000L
    }
}
