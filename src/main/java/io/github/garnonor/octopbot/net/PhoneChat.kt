package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.device.DeviceCatalog
import io.github.garnonor.octopbot.device.DeviceToolbox
import io.github.garnonor.octopbot.device.ToolCallAccumulator
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.ImageAttachment
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.model.StreamEvent
import io.github.garnonor.octopbot.store.LocalBots
import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

/**
 * The on-device tool-use loop: every round is a stateless completion, device
 * reads run here, and writes are parked until the user decides on them.
 * Subclasses supply the gateway request and record finished turns.
 */
abstract class PhoneChat(
    protected val localBots: LocalBots,
    private val phoneModels: PhoneModels,
) : ChatBackend {

    /** No group chats. */
    override val supportsGroups: Boolean = false

    /** Bots are saved on this device, not agents on a gateway. */
    override val definesBotsLocally: Boolean = true

    protected val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = ConcurrentHashMap<String, RunningStream>()
    private val streamClient = Http.client.withReadTimeout(300)
    private val pauses = ConcurrentHashMap<String, Pause>()

    private class RunningStream(val call: Call) {
        @Volatile
        var stopped = false
    }

    protected abstract fun newSessionId(): String

    override suspend fun bots(): List<BotProfile> = localBots.all()

    override suspend fun setLook(bot: BotProfile, look: Look) {
        localBots.save(bot.copy(look = look))
    }

    protected abstract suspend fun started(sessionId: String, bot: BotProfile, text: String)

    protected abstract fun finished(
        sessionId: String,
        user: String,
        startedAt: Long,
        answer: String,
        thinking: String,
        model: String?,
    )

    /** The model source rounds are sent to directly; null sends them through the gateway. */
    protected open fun endpoint(): ModelEndpoint? = phoneModels.endpoint()

    /** The gateway request for one round's body; [renew] is set when retrying after a 401. */
    protected abstract suspend fun gatewayRequest(body: JsonObject, renew: Boolean): Request

    private suspend fun roundRequest(turn: Turn, renew: Boolean): Request {
        val body = LynxceProtocol.roundBody(turn.first, turn.loop, turn.withTools)
        val endpoint = turn.endpoint ?: return gatewayRequest(body, renew)
        return Http.request(endpoint.completionsUrl, endpoint.headers)
            .header("Accept", "text/event-stream")
            .post(Http.body(ModelSourcesProtocol.vendorBody(body, endpoint.model)))
            .build()
    }

    override fun send(
        text: String,
        images: List<ImageAttachment>,
        bot: BotProfile,
        conversation: String?,
        history: List<ChatMessage>,
        model: String?,
        device: DeviceToolbox,
    ): Flow<StreamEvent> = channelFlow {
        val sessionId = conversation ?: newSessionId()
        val startedAt = System.currentTimeMillis()
        // Only a new session is announced, so the client gets its id from the Conversation event
        // before any turn output.
        if (conversation == null) {
            started(sessionId, bot, text)
            send(StreamEvent.Conversation(sessionId))
        }
        val endpoint = endpoint()
        // Every round is stateless, so the history goes with each message. An endpoint's own
        // model overrides the requested model.
        val turn = Turn(
            sessionId = sessionId,
            user = text,
            startedAt = startedAt,
            model = endpoint?.model ?: model,
            endpoint = endpoint,
            first = LynxceProtocol.chatBody(
                text = text,
                images = images.map { it.jpeg },
                bot = bot,
                history = history,
                sessionId = sessionId,
                model = model,
                tools = device.offered(),
            ),
            device = device,
            offered = device.names(),
        )
        drive(turn)
    }

    /** Runs model rounds until the model stops calling tools, a write is parked, or [MAX_ROUNDS] is reached. */
    private suspend fun ProducerScope<StreamEvent>.drive(turn: Turn) {
        val worker = launch(Dispatchers.IO) {
            var stopped = false
            var parked = false
            // Whether any text of this turn has been shown yet.
            var shown = false
            val failure = runCatching {
                while (true) {
                    turn.rounds++
                    val calls = ToolCallAccumulator()
                    // This round's text goes with its tool calls. turn.answer collects text across
                    // all rounds and resumes.
                    val text = StringBuilder()
                    val completed = request(turn, calls) { event ->
                        if (event is StreamEvent.Text) {
                            // A separator is added only before the first delta of a later round,
                            // so a turn's opening text never starts with blank lines.
                            if (text.isEmpty() && shown) {
                                // Keep this round's text from running into text already shown.
                                send(StreamEvent.Text(delta = "\n\n"))
                                turn.answer.append("\n\n")
                            }
                            text.append(event.delta)
                            turn.answer.append(event.delta)
                            shown = true
                        }
                        if (event is StreamEvent.Thinking) turn.thinking.append(event.delta)
                        send(event)
                    }
                    if (!completed) {
                        // Cancelled by stop().
                        stopped = true
                        break
                    }

                    val final = calls.calls()
                    // The round limit is checked after the model's reply is streamed. Tool calls
                    // from the last allowed round are dropped, and its text stands as the answer.
                    // Because rounds live on the Turn, rounds before and after a pause share the
                    // same limit of six.
                    if (final.isEmpty() || turn.rounds >= MAX_ROUNDS) break
                    turn.loop += LynxceProtocol.assistantToolCalls(text.toString(), final)

                    // Writes are parked for the user; reads and unknown names run here, one after another.
                    val writes = final.filter { it.name in turn.offered && turn.device.tool(it.name)?.writes == true }
                    // Reads include names that were never offered. Those get an error result
                    // instead of running.
                    val reads = final - writes.toSet()
                    val results = LinkedHashMap<String, String>()
                    for (call in reads) {
                        val label = turn.device.label(call.name)
                        send(StreamEvent.Tool(call.id, label, false))
                        val output = if (call.name in turn.offered) {
                            turn.device.run(call.name, DeviceCatalog.args(call.arguments)).toString()
                        } else {
                            DeviceCatalog.error("${call.name} is not available.").toString()
                        }
                        results[call.id] = output
                        send(StreamEvent.Tool(call.id, label, true))
                    }

                    if (writes.isNotEmpty()) {
                        val token = UUID.randomUUID().toString()
                        // Read results are kept with the pause, so a resume reuses them instead of
                        // running those device reads again.
                        pauses[token] = Pause(turn, final, results, writes)
                        for (call in writes) {
                            send(StreamEvent.Tool(call.id, turn.device.label(call.name), false))
                        }
                        val device = turn.device
                        send(StreamEvent.Hitl(LynxceProtocol.devicePause(token, writes) { device.label(it) }))
                        // The parked session waits on the user, not the model.
                        parked = true
                        break
                    }
                    // There were no writes, so every call is a read and has a result. Results are
                    // appended in the order the model asked for the calls.
                    for (call in final) turn.loop += LynxceProtocol.toolResult(call.id, results.getValue(call.id))
                }
            }.exceptionOrNull()
            // The entry is removed before closing, so a later stop() for this session finds
            // nothing to cancel.
            running.remove(turn.sessionId)
            // A parked turn is recorded only once a resumed drive ends. A failed or stopped turn
            // is still recorded with whatever answer built up.
            if (!parked) {
                finished(
                    turn.sessionId,
                    turn.user,
                    turn.startedAt,
                    turn.answer.toString(),
                    turn.thinking.toString(),
                    turn.model,
                )
            }
            // A stopped round closes the flow normally. Only a failure that stop() did not cause
            // reaches the collector as an error.
            close(if (failure != null && !stopped) failure else null)
        }
        // If the collector leaves while the worker still runs, the current call is cancelled.
        // Without this, the round would keep streaming into a closed channel.
        awaitClose { if (worker.isActive) running[turn.sessionId]?.call?.cancel() }
    }

    private suspend fun request(
        turn: Turn,
        calls: ToolCallAccumulator,
        onEvent: suspend (StreamEvent) -> Unit,
    ): Boolean {
        val vendor = turn.endpoint != null
        var stream = RunningStream(streamClient.newCall(roundRequest(turn, false)))

        // Registers the call so stop() can reach it; a call that fails after stop() gives no response.
        suspend fun connect(): Response? = try {
            // The call is registered before awaiting, so stop() during the connect can reach it. A
            // retry replaces the entry with the new call.
            running[turn.sessionId] = stream
            stream.call.await()
        } catch (error: ApiException) {
            if (stream.stopped) {
                null
            } else if (vendor) {
                // Any vendor connect failure is reported as unreachable, whatever the underlying
                // error was.
                throw ModelSourceException(ModelSourceException.Reason.Unreachable)
            } else {
                throw error
            }
        }

        var response = connect() ?: return false
        // Only gateway requests are retried, and only once. A vendor 401 falls through to the
        // error below.
        if (response.code == 401 && !vendor) {
            // A rejected gateway request: retry once with renewed credentials.
            response.close()
            stream = RunningStream(streamClient.newCall(roundRequest(turn, true)))
            response = connect() ?: return false
        }
        // This check runs after any 401 retry. Because withTools lives on the Turn, every later
        // round of this turn, including after a resume, also goes without tools.
        if (response.code == 400 && turn.withTools) {
            // A backend without tool support: fall back to a plain completion.
            turn.withTools = false
            response.close()
            stream = RunningStream(streamClient.newCall(roundRequest(turn, false)))
            response = connect() ?: return false
        }

        return response.use {
            if (!it.isSuccessful) {
                val body = it.body.string()
                throw if (vendor) ModelSourcesProtocol.vendorError(it.code, body)
                else ApiException.fromBody(it.code, body)
            }
            var finishedStream = false
            try {
                val reader = it.body.source()
                val parser = SseParser()
                while (true) {
                    val line = reader.readUtf8Line()
                    // At the end of the body, flush whatever event is still pending.
                    val event = (if (line == null) parser.finish() else parser.feed(line))
                        ?: if (line == null) break else continue
                    if (event.data == "[DONE]") {
                        finishedStream = true
                        break
                    }
                    val chunkEvents = try {
                        LynxceProtocol.parseChunk(event.data, calls)
                    } catch (err: ApiException) {
                        // A vendor's failure is reported as a server error.
                        if (vendor) throw ApiException(ApiException.Kind.Server, err.status, err.message, err.code)
                        throw err
                    }
                    for (chunkEvent in chunkEvents) onEvent(chunkEvent)
                    // A vendor stream may end on the finish chunk's reason instead of a `[DONE]` sentinel.
                    if (vendor && ModelSourcesProtocol.finishReason(event.data) != null) finishedStream = true
                    // The pending event flushed at the end of the body has been handled, so there
                    // is nothing left to read.
                    if (line == null) break
                }
            } catch (error: IOException) {
                // stop() cancelled the call mid-read: not an error to surface.
                if (!stream.stopped) throw error
            }
            // A stop takes priority over a completed stream, so a stopped round is never reported
            // as finished.
            if (stream.stopped) return@use false
            // A proxy that drops the connection ends the body without the
            // sentinel — surface it instead of filing a half-answer.
            if (!finishedStream) throw ApiException.network()
            true
        }
    }

    /** Marks the conversation's round as stopped and cancels it on the wire. */
    override suspend fun stop(conversation: String, bot: BotProfile) {
        running[conversation]?.let {
            it.stopped = true
            it.call.cancel()
        }
    }

    /** Cancels every round in flight. */
    protected fun cancelAll() {
        // This does not mark streams stopped, so cancelled rounds end through the error path, not
        // as stops.
        for (stream in running.values) stream.call.cancel()
    }

    /** Resumes a parked turn with the user's decisions on its writes. */
    override fun resumeHitl(
        bot: BotProfile,
        conversation: String,
        pendingId: String?,
        decisions: List<HitlDecision>,
    ): Flow<StreamEvent> = channelFlow {
        // remove() makes each token single-use. An unknown or already-used token ends the flow
        // without events.
        val pause = pendingId?.let { pauses.remove(it) } ?: return@channelFlow
        val turn = pause.turn
        // Decisions match writes by position; a missing decision counts as declined.
        val decided = pause.writes.mapIndexed { index, write ->
            write.id to when (val d = decisions.getOrNull(index)) {
                HitlDecision.Approve -> turn.device.run(write.name, DeviceCatalog.args(write.arguments)).toString()
                is HitlDecision.Reject -> LynxceProtocol.declined(d.message).toString()
                is HitlDecision.Respond -> d.message
                null -> LynxceProtocol.declined(null).toString()
            }
        }.toMap()
        // Every call's result, in the order the model asked for them.
        for (call in pause.calls) {
            turn.loop += LynxceProtocol.toolResult(
                call.id,
                when {
                    call.id in pause.results -> pause.results.getValue(call.id)
                    // Each parked write gets the user's decision as its result.
                    call.id in decided -> decided.getValue(call.id)
                    else -> DeviceCatalog.error("${call.name} did not complete.").toString()
                },
            )
        }
        drive(turn)
    }

    private companion object {
        const val MAX_ROUNDS = 6
    }

    private class Pause(
        val turn: Turn,
        val calls: List<ToolCallAccumulator.Call>,
        val results: Map<String, String>,
        val writes: List<ToolCallAccumulator.Call>,
    )

    private class Turn(
        val sessionId: String,
        val user: String,
        val startedAt: Long,
        val model: String?,
        val endpoint: ModelEndpoint?,
        val first: JsonObject,
        val device: DeviceToolbox,
        val offered: Set<String>,
    ) {
        var rounds = 0
        val loop: MutableList<JsonObject> = ArrayList()
        /**
         * Tools are requested only when the device offers at least one.
         */
        var withTools = offered.isNotEmpty()
        val answer = StringBuilder()
        val thinking = StringBuilder()
    }
}
