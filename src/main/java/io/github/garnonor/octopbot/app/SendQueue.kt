package io.github.garnonor.octopbot.app

/**
 * Pure queue arithmetic for messages waiting to be sent, kept in order.
 */
object SendQueue {

    /**
     * Appending at the tail keeps messages sent in the order queued.
     */
    fun enqueue(queue: List<QueuedMessage>, message: QueuedMessage): List<QueuedMessage> =
        queue + message

    /**
     * An unknown id leaves the queue unchanged.
     */
    fun cancel(queue: List<QueuedMessage>, id: String): List<QueuedMessage> =
        queue.filterNot { it.id == id }

    /** The message at the head of the queue, or null when nothing is waiting, with the rest. */
    fun next(queue: List<QueuedMessage>): Pair<QueuedMessage?, List<QueuedMessage>> =
        queue.firstOrNull() to queue.drop(1)
}
