package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.device.DeviceDecisions
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.HitlRequest
import io.github.garnonor.octopbot.model.MessageStatus
import io.github.garnonor.octopbot.model.StreamEvent
import io.github.garnonor.octopbot.net.ApiException
import io.github.garnonor.octopbot.net.creditScenario

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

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
                // События устаревшего запуска игнорируются.
                if (token != run) return@collect
                if (event is StreamEvent.Hitl && runsAlone(event.request)) {
                    reads = event.request
                } else {
                    apply(reply.id, event)
                }
            }
            // Запрос, который устройство выполняет само, одобряется и поток продолжается.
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
