package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.device.DeviceDecisions
import io.github.garnonor.octopbot.model.BotMotion
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.FileCards
import io.github.garnonor.octopbot.model.HitlAction
import io.github.garnonor.octopbot.model.HitlAnswer
import io.github.garnonor.octopbot.model.HitlAnswers
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.HitlRequest
import io.github.garnonor.octopbot.model.ImageAttachment
import io.github.garnonor.octopbot.model.MessageRole
import io.github.garnonor.octopbot.model.MessageStatus
import io.github.garnonor.octopbot.model.StreamEvent
import io.github.garnonor.octopbot.model.ToolStep
import io.github.garnonor.octopbot.net.ApiException
import io.github.garnonor.octopbot.net.creditScenario

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * One chat with one bot: its transcript, the run that fills it, the approval it is paused on,
 * and the messages queued behind that run.
 */
class ChatSession(
    private val botId: String,
    private val scope: CoroutineScope,
    internal val host: ChatHost,
) {
    internal val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state

    /** Owns the in-flight run, so it can be cancelled without touching anything else. */
    private var job: Job? = null

    /** Whether [openLatest] has already run. */
    private var opened = false

    /**
     * Whether the run in [job] resumes a held tool call rather than sending a message — fixed
     * when the run is started.
     */
    internal var resumed = false

    /**
     * Which run currently owns the chat. A run that is no longer current must not reset the
     * chat when it finishes.
     */
    internal var run = 0

    /** The images of the last turn started, sent again by [retry]. */
    private var lastAttachments: List<ImageAttachment> = emptyList()

    private val currentBot: BotProfile? get() = host.bot(botId)

    /** Open the bot's most recent conversation, once, unless a chat is already showing. */
    fun openLatest() {
        if (opened) return
        // Set before loading, so a failed load is not tried again.
        opened = true
        scope.launch {
            _state.update { it.copy(loading = true) }
            // A failed load is ignored here, unlike refreshConversations, which reports it.
            val latest = runCatching { loadConversations() }.getOrNull()?.firstOrNull()
            // If the user opened or started a chat while the list loaded, that chat is kept.
            if (latest == null || _state.value.conversationId != null || _state.value.messages.isNotEmpty()) {
                _state.update { it.copy(loading = false) }
            } else {
                loadMessages(latest)
            }
        }
    }

    /** Refresh the sidebar list (e.g. after a run finishes and titles are generated). */
    fun refreshConversations() {
        scope.launch { runCatching { loadConversations() }.onFailure { report(it) } }
    }

    private suspend fun loadConversations(): List<ConversationSummary> {
        val bot = currentBot ?: return emptyList()
        return host.backend.conversations(bot).also { list ->
            _state.update { it.copy(conversations = list) }
        }
    }

    /** Open a past conversation, pulling its transcript and any question still waiting on it. */
    fun open(conversation: ConversationSummary) {
        // Ignored while a run is streaming.
        if (_state.value.streaming) return
        scope.launch { loadMessages(conversation) }
    }

    private suspend fun loadMessages(conversation: ConversationSummary) {
        val bot = currentBot ?: return
        _state.update {
            // The old transcript and request are cleared first, so they never show under the new
            // id.
            it.copy(conversationId = conversation.id, messages = emptyList(), loading = true, hitl = null)
        }
        val transcript = runCatching { host.backend.transcript(conversation, bot) }
            .onFailure { report(it) }
            .getOrNull()
        val messages = transcript?.messages ?: emptyList()
        val pending = transcript?.pending
        // A pending request that runs alone is resumed right away instead of being shown.
        val resume = pending?.takeIf(::runsAlone)
        _state.update {
            // A turn the user started while the transcript loaded stays after it, with its motion
            // and request.
            if (it.streaming) return@update it.copy(messages = messages + it.messages, loading = false)
            it.copy(
                messages = messages,
                loading = false,
                // A trailing question is the bot waiting.
                motion = restingMotion(messages),
                hitl = if (resume != null) null else pending,
            )
        }
        // Skipped if another run began while the transcript loaded.
        if (resume != null && !_state.value.streaming) {
            // The held request is replayed as a one-event run, so it reaches the state through
            // apply like a live request; the empty draft is dropped when the run ends.
            stream(bot, emptyList(), resume = true) { flowOf(StreamEvent.Hitl(resume)) }
        }
    }

    /** Start a fresh, unsaved conversation with the same bot. */
    fun newChat() {
        // Ignored while a run is streaming.
        if (_state.value.streaming) return
        _state.update { it.copy(conversationId = null, messages = emptyList(), loading = false, motion = BotMotion.Idle, hitl = null) }
    }

    /** Delete a conversation from the server and the list, resetting the open one if it matched. */
    fun delete(conversation: ConversationSummary) {
        val bot = currentBot ?: return
        // Removed locally first; on a server failure the list is reloaded from the server.
        _state.update { it.copy(conversations = it.conversations.filterNot { c -> c.id == conversation.id }) }
        if (_state.value.conversationId == conversation.id) newChat()
        scope.launch {
            runCatching { host.backend.deleteConversation(conversation, bot) }
                .onFailure { report(it); refreshConversations() } // reconcile the list
        }
    }

    /** Send a new message: append it locally as the user turn, then stream the bot's reply. */
    fun send(text: String, images: List<ImageAttachment>, answers: List<List<HitlAnswer>> = emptyList()) {
        // A bot that cannot be sent to takes no message.
        val bot = currentBot
        // A missing bot does not stop here: a streaming run still queues the message, otherwise
        // startTurn drops it.
        if (bot != null && !bot.canSend) return
        val line = text.trim()
        // Whitespace-only text with no images is dropped; queued text is stored trimmed.
        if (line.isEmpty() && images.isEmpty()) return
        val state = _state.value
        if (state.streaming) {
            // The bot is busy: park the message until the run ends.
            _state.update {
                it.copy(queued = SendQueue.enqueue(it.queued, QueuedMessage(text = line, images = images)))
            }
            return
        }
        // A message sent while a request is open answers that request.
        if (state.hitl != null && line.isNotEmpty()) {
            val request = state.hitl
            val decisions = HitlAnswers.fromComposer(request, line, answers)
            if (request.isQuestion) {
                // Show the person's own words for a question.
                val typed = decisions.first() as? HitlDecision.Respond
                resolve(request, decisions, typed?.message ?: line, note = null)
            } else {
                // Text typed over an approval declines it.
                resolve(request, decisions, line, note = host.hitlTexts.declined(approvalLabels(request)))
            }
            return
        }
        startTurn(line, images)
    }

    /** Withdraw something the user queued before it has been sent to anyone. */
    fun cancelQueued(id: String) {
        _state.update { it.copy(queued = SendQueue.cancel(it.queued, id)) }
    }

    /** Start a message as a fresh turn. */
    private fun startTurn(text: String, images: List<ImageAttachment>) {
        val bot = currentBot ?: return
        if (!bot.canSend) return
        val state = _state.value
        // Recorded here so retry can resend them; retry reuses the latest turn's images even if a
        // different turn is retried.
        lastAttachments = images
        // Notes are app-rendered status, not conversation, so they are left out of the history
        // sent with the message.
        val context = state.messages.filter { it.role != MessageRole.Note }
        val userMsg = ChatMessage(role = MessageRole.User, text = text, images = images.map { it.uri })
        stream(bot, before = listOf(userMsg)) {
            host.backend.send(text, images, bot, state.conversationId, context, host.model(), host.device)
        }
    }

    // ---- HITL ----

    /** The person's answers to the questions, in one submission. */
    fun answerQuestions(answers: List<List<HitlAnswer>>) {
        val request = _state.value.hitl ?: return
        val decisions = HitlAnswers.respond(request, answers)
        // Echo the answers into the transcript.
        val shown = decisions.mapNotNull { (it as? HitlDecision.Respond)?.message }.joinToString("\n")
        resolve(request, decisions, shown = shown, note = null)
    }

    /**
     * "You decide": answer every question without choosing, and move on in one tap.
     *
     * Nothing is added to the transcript.
     */
    fun youDecide() {
        val request = _state.value.hitl ?: return
        resolve(request, HitlAnswers.respondAll(request, host.hitlTexts.youDecide), shown = null, note = null)
    }

    /**
     * Close the prompt, answering every decision with the "closed" text.
     *
     * Nothing is added to the transcript.
     */
    fun closeQuestions() {
        val request = _state.value.hitl ?: return
        val decisions = HitlAnswers.respondAll(request, host.hitlTexts.closed)
        resolve(request, decisions, shown = null, note = null)
    }

    /** The approval decision: approve or decline the pending actions. */
    fun review(approve: Boolean) {
        val request = _state.value.hitl ?: return
        val accepted = approvalLabels(request)
        // Approving sends the "you decide" text as the reason; declining sends the "closed" text.
        val reason = if (approve) host.hitlTexts.youDecide else host.hitlTexts.closed
        val note = if (approve) host.hitlTexts.approved(accepted) else host.hitlTexts.declined(accepted)
        // Device actions are carried out here, on the device, once the chat is free.
        if (request.actions.any { DeviceDecisions.isDevice(it) }) {
            resolve(request, shown = null, note = note) {
                val reviewed = HitlAnswers.review(request, approve, reason)
                // Declined device actions are never run.
                if (!approve) {
                    reviewed
                } else {
                    // zip pairs each action with its decision by position and stops at the shorter
                    // list.
                    request.actions.zip(reviewed) { action, decision ->
                        if (DeviceDecisions.isDevice(action)) HitlDecision.Respond(runDevice(action)) else decision
                    }
                }
            }
            return
        }
        resolve(request, HitlAnswers.review(request, approve, reason), shown = null, note = note)
    }

    /**
     * Whether [request] is resolved on its own rather than waiting on a person; a device tool
     * counts when it writes.
     */
    internal fun runsAlone(request: HitlRequest) =
        DeviceDecisions.runsAlone(request) { name -> host.device.tool(name)?.writes == true }

    /** Run one device action with its arguments and return the result as JSON text. */
    internal suspend fun runDevice(action: HitlAction): String {
        // An action without arguments is run with an empty JSON object.
        val args = action.args ?: JsonObject(emptyMap())
        return host.device.run(action.name, args).toString()
    }

    /** The label the card showed for each action the person is now answering for. */
    private fun approvalLabels(request: HitlRequest): String =
        request.actions.filter { it.questions == null }.joinToString(", ") { it.label }

    private fun resolve(
        request: HitlRequest,
        decisions: List<HitlDecision>,
        shown: String?,
        note: String?,
    ) = resolve(request, shown, note) { decisions }

    /**
     * Submit decisions and continue the run.
     *
     * [shown] is added to the transcript as the user's message, [note] as an app note.
     * [decisions] is evaluated only once the run has started.
     */
    private fun resolve(
        request: HitlRequest,
        shown: String?,
        note: String?,
        decisions: suspend () -> List<HitlDecision>,
    ) {
        val bot = currentBot ?: return
        // Decisions can only be sent for a conversation that has an id.
        val cid = _state.value.conversationId ?: return
        // Nothing is resolved while a run is streaming.
        if (_state.value.streaming) return
        // Cleared before streaming so a second tap on the same prompt finds no request and
        // returns.
        _state.update { it.copy(hitl = null) }
        // Blank text adds no user turn.
        val shownMessage = shown?.takeIf { it.isNotBlank() }?.let {
            ChatMessage(role = MessageRole.User, text = it)
        }
        val noteMessage = note?.let { ChatMessage(role = MessageRole.Note, text = it) }
        stream(
            bot,
            before = listOfNotNull(shownMessage, noteMessage),
            resume = true,
            // If the run fails, the request is open again.
            onFailure = { _state.update { s -> if (s.hitl == null) s.copy(hitl = request) else s } },
        ) { host.backend.resumeHitl(bot, cid, request.pendingId, decisions()) }
    }

    // ---- streaming pump ----

    /**
     * @param before messages appended to the transcript ahead of the reply.
     * @param resume true when continuing a run held open by a tool call, rather than starting
     *   a new message.
     * @param onFailure runs if the run fails, to undo the state set up before it.
     */
    private fun stream(
        bot: BotProfile,
        before: List<ChatMessage>,
        resume: Boolean = false,
        onFailure: () -> Unit = {},
        events: suspend () -> Flow<StreamEvent>,
    ) {
        // Each run gets a token; only the current one may reset the chat when it ends.
        run += 1
        // Copied so this run's finish can compare it with run; a newer stream() call raises run
        // and turns this run's end into a quiet one.
        val token = run
        // Read by stop(), which depends on how the run in job was started, not on whatever started
        // last.
        resumed = resume
        val draft = ChatMessage(role = MessageRole.Assistant, text = "", status = MessageStatus.Streaming)
        // The turns in before and the empty draft are added in one update, so the draft always
        // sits right after them.
        _state.update { it.copy(messages = it.messages + before + draft, streaming = true, motion = BotMotion.Working) }
        host.replyStarted(botId)

        job = scope.launch(block = runStream(events, bot, token, onFailure, draft))
    }

    /** Apply one streaming event onto the in-flight assistant message. */
    internal fun apply(replyId: String, event: StreamEvent) {
        when (event) {
            is StreamEvent.Conversation -> _state.update { it.copy(conversationId = event.id) }
            is StreamEvent.Hitl -> _state.update { it.copy(hitl = event.request) }
            else -> _state.update { s ->
                // Text shows the bot working, thinking shows it thinking; other events keep the
                // current motion.
                var motion = s.motion
                val messages = s.messages.map { m ->
                    if (m.id != replyId) return@map m
                    // Conversation and Hitl were handled above; they appear here only so the when
                    // covers every event.
                    when (event) {
                        is StreamEvent.Text -> {
                            motion = BotMotion.Working
                            m.copy(text = m.text + event.delta)
                        }
                        is StreamEvent.Thinking -> {
                            motion = BotMotion.Thinking
                            m.copy(thinking = m.thinking + event.delta)
                        }
                        is StreamEvent.Tool -> m.copy(tools = upsert(m.tools, event))
                        is StreamEvent.Attachment -> m.copy(
                            attachments = FileCards.merge(m.attachments, listOf(event.file)),
                        )
                        is StreamEvent.Conversation, is StreamEvent.Hitl -> m
                    }
                }
                s.copy(messages = messages, motion = motion)
            }
        }
    }

    /** Add a tool step by id, or mark the existing one done once either says so. */
    private fun upsert(tools: List<ToolStep>, event: StreamEvent.Tool): List<ToolStep> {
        val i = tools.indexOfFirst { it.id == event.id }
        if (i < 0) return tools + ToolStep(event.id, event.name, event.done)
        // Done never goes back to false once either side has reported it.
        return tools.toMutableList().also { it[i] = it[i].copy(done = it[i].done || event.done) }
    }

    internal fun finish(replyId: String, status: MessageStatus, bot: BotProfile, token: Int) {
        // A run that is no longer current must not unmark the run doing the talking.
        val current = token == run
        // The text that was actually delivered.
        var spoken = ""
        _state.update { s ->
            val messages = s.messages.mapNotNull { m ->
                if (m.id != replyId) return@mapNotNull m
                // Taken inside the update lambda; if update retries, the last attempt's text wins,
                // which matches the stored message.
                spoken = m.text
                // An empty finished reply adds nothing to the conversation, so it is removed.
                val nothing = status == MessageStatus.Done && m.text.isEmpty() && m.tools.isEmpty() && m.thinking.isEmpty()
                if (nothing) null
                else m.copy(
                    tools = m.tools.map { t -> t.copy(done = true) },
                    status = status,
                )
            }
            if (current) {
                s.copy(messages = messages, streaming = false, motion = restingMotion(messages))
            } else {
                s.copy(messages = messages)
            }
        }
        if (!current) return
        job = null
        // A stopped reply also counts as Done here, so its partial text is passed on; an error or
        // blank reply passes null.
        host.replyEnded(bot, replyId, if (status == MessageStatus.Done && spoken.isNotBlank()) spoken else null)
        // The run has persisted its result, so the sidebar can pick up the conversation.
        refreshConversations()
        // The next queued message goes off now that this run has ended.
        val (next, queue) = SendQueue.next(_state.value.queued)
        if (next != null) {
            _state.update { it.copy(queued = queue) }
            // This goes through send, which sees streaming as false; if the run left a request
            // open, a queued text answers it instead of starting a turn.
            send(next.text, next.images)
        }
    }

    /**
     * Stop the reply being generated.
     *
     * A fresh run is stopped on the server first and cancelled locally five seconds later if it
     * is still running; a resumed run, or one without a conversation or bot, is cancelled at once.
     */
    fun stop() {
        val current = job ?: return
        val cid = _state.value.conversationId
        val bot = currentBot
        // Without a conversation or bot the server cannot be asked to stop, so the run is cut off
        // locally.
        if (cid == null || bot == null || resumed) {
            current.cancel()
            return
        }
        scope.launch {
            host.backend.stop(cid, bot)
            delay(5_000)
            // Cancels only if this same run is still in job; a run that has finished (job is null)
            // or been replaced is left alone.
            if (current === job) current.cancel()
        }
    }

    /** Re-send the last user message, discarding what came after it. */
    fun retry() {
        val state = _state.value
        if (state.streaming) return
        // Find the last *user* turn, not the last message: the tail may be an assistant reply
        // or a note.
        val idx = state.messages.indexOfLast { it.role == MessageRole.User }
        // No user turn means nothing to resend.
        if (idx < 0) return
        val prompt = state.messages[idx].text
        // Drop that turn and everything after it; startTurn appends it again.
        _state.update { it.copy(messages = it.messages.take(idx)) }
        startTurn(prompt, lastAttachments)
    }

    // Failures are reported to the host; cancellations are how every stop ends and are not.
    internal fun report(error: Throwable) {
        if (error !is CancellationException) host.failed(error)
    }

    companion object {
        /**
         * How the bot looks once a chat is not being spoken in: waiting after a finished reply
         * that ends in a question, idle otherwise.
         */
        fun restingMotion(messages: List<ChatMessage>): BotMotion {
            // An empty chat is idle.
            val last = messages.lastOrNull() ?: return BotMotion.Idle
            val waiting = last.role == MessageRole.Assistant &&
                last.status == MessageStatus.Done &&
                last.text.trimEnd().let { it.endsWith("?") || it.endsWith("？") }
            return if (waiting) BotMotion.Waiting else BotMotion.Idle
        }
    }
}

/**
 * Hands back the given decisions unchanged each time it is invoked.
 */
internal fun ChatSession.runApproveDecisions(decisions: List<HitlDecision>): suspend () -> List<HitlDecision> = { decisions }

/**
 * The caller chooses approval, while runStream's automatic path always approves with an empty
 * reply.
 */
internal fun ChatSession.runReviewDevice(request: HitlRequest, approve: Boolean, questionReply: String): suspend () -> List<HitlDecision> = {
    DeviceDecisions.review(request, approve, questionReply, ::runDevice)
}

/**
 * On cancellation, finish still runs, with status Done.
 */
internal fun ChatSession.runStream(
    events: suspend () -> Flow<StreamEvent>,
    bot: BotProfile,
    token: Int,
    onFailure: () -> Unit,
    reply: ChatMessage,
): suspend CoroutineScope.() -> Unit = {
    var status: MessageStatus = MessageStatus.Done
    try {
        var flow = events()
        while (true) {
            // Only the last self-run request of a pass is kept.
            var reads: HitlRequest? = null
            flow.collect { event ->
                // Events of a run that is no longer current are ignored.
                if (token != run) return@collect
                if (event is StreamEvent.Hitl && runsAlone(event.request)) {
                    reads = event.request
                } else {
                    apply(reply.id, event)
                }
            }
            // A request the device carries out by itself is approved, and the stream goes on.
            val request = reads ?: break
            // Without a conversation id the request cannot be resumed, so streaming stops.
            val conversationId = _state.value.conversationId ?: break
            val decisions = DeviceDecisions.review(request, true, "", ::runDevice)
            resumed = true
            flow = host.backend.resumeHitl(bot, conversationId, request.pendingId, decisions)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not recorded as a failure.
        throw e
    } catch (e: Throwable) {
        val api = e as? ApiException
        val kind = api?.kind
        val credits = kind == ApiException.Kind.Credits
        val dailyLimit = kind == ApiException.Kind.DailyLimit
        // This code keeps its text even for credit errors, whose messages are otherwise dropped.
        val message = if (api?.code == "insufficient_balance") {
            "insufficient_balance"
        } else {
            api?.message?.takeUnless { credits || dailyLimit }
        }
        status = MessageStatus.Failed(message, credits, dailyLimit, creditScenario(api?.code, api?.details))
        // Stale runs still finish but skip onFailure.
        if (token == run) onFailure()
        // Credit and daily-limit errors are expected, so they are not reported.
        if (!credits && !dailyLimit) report(e)
    } finally {
        finish(reply.id, status, bot, token)
    }
}

/** A flow of one event that shows the HITL request [rerun] again. */
internal fun ChatSession.runRerunHitl(rerun: HitlRequest): suspend () -> Flow<StreamEvent> = {
    flowOf(StreamEvent.Hitl(rerun))
}
