package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.model.GroupMessage

/**
 * Pure merging logic for the group-chat view.
 *
 * Posts may be delivered more than once, so merging is idempotent by
 * message id.
 */
object GroupTimeline {

    /**
     * Fold freshly delivered posts into the timeline.
     *
     * A pending post is cleared once the server echoes it back, matched by
     * its `requestId`, so the message is not shown twice.
     */
    fun merge(state: GroupRoomState, fresh: List<GroupMessage>): GroupRoomState {
        // Ids already on the board. A redelivered post with one of these ids is dropped, so
        // merging the same batch twice gives the same messages.
        val known = state.messages.map { it.id }.toSet()
        val merged = state.messages + fresh.filter { it.id !in known }

        // Only echoes in this batch clear pending posts; a pending post whose echo never arrives
        // stays pending.
        val seenRequests = fresh.mapNotNull { it.requestId }.toSet()
        val stillPending = state.pending.filter { post ->
            post.requestId !in seenRequests &&
                // A user row with no requestId that carries the same text is
                // the echo of a pending post that can't be matched by id.
                fresh.none { it.role == "user" && it.requestId == null && it.text == post.text }
        }
        return state.copy(messages = merged, pending = stillPending)
    }

    /** The newest message seen, used as a catch-up cursor. */
    fun cursor(state: GroupRoomState): String? = state.messages.lastOrNull()?.id
}
