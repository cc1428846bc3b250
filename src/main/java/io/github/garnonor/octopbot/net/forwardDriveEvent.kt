package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.model.StreamEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

private suspend fun ProducerScope<StreamEvent>.forwardDriveEvent(
    event: StreamEvent,
    round: StringBuilder,
    shown: Ref.BooleanRef,
    turn: PhoneChat.Turn,
) {
    if (event is StreamEvent.Text) {
        // A separator is added only before the first delta of a later round, so a turn's opening
        // text never starts with blank lines.
        if (round.isEmpty() && shown.element) {
            // Keep this round's text from running into text already shown.
            send(StreamEvent.Text(delta = "\n\n"))
            turn.answer.append("\n\n")
        }
        round.append(event.delta)
        turn.answer.append(event.delta)
        shown.element = true
    }
    if (event is StreamEvent.Thinking) turn.thinking.append(event.delta)
    send(event)
}
