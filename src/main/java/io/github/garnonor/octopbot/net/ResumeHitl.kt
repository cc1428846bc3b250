package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.device.DeviceCatalog
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.StreamEvent
import kotlinx.coroutines.channels.ProducerScope

/** Pick a paused turn back up from the user's [decisions]. No-op if nothing matching is paused. */
internal suspend fun ProducerScope<StreamEvent>.resumeHitl(
    pendingId: String?,
    chat: PhoneChat,
    decisions: List<HitlDecision>,
) {
    val id = pendingId ?: return
    // Removing the pause first makes a repeated resume for the same id do nothing.
    val paused = chat.pauses.remove(id) ?: return
    val turn = paused.turn

    val results = paused.results.toMutableMap<String, String?>()
    // Decisions match writes by position; a missing decision counts as declined.
    paused.writes.forEachIndexed { index, write ->
        results[write.id] = when (val d = decisions.getOrNull(index)) {
            HitlDecision.Approve -> turn.device.run(write.name, DeviceCatalog.args(write.arguments)).toString()
            is HitlDecision.Reject -> LynxceProtocol.declined(d.message).toString()
            is HitlDecision.Respond -> d.message
            null -> LynxceProtocol.declined(null).toString()
        }
    }
    // Every call gets a result in its original order; one with none is declined.
    for (call in paused.calls) {
        val content = results[call.id] ?: LynxceProtocol.declined(null).toString()
        turn.loop.add(LynxceProtocol.toolResult(call.id, content))
    }
    chat.drive(this, turn)
}
