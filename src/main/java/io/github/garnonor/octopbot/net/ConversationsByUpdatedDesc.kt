package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.model.ConversationSummary

/**
 * Newest first; a null updatedAt counts as 0, so it sorts after any positive timestamp.
 */
internal class ConversationsByUpdatedDesc : Comparator<ConversationSummary> {
    override fun compare(
        a: ConversationSummary,
        b: ConversationSummary,
    ): Int = compareValues(b.updatedAt ?: 0L, a.updatedAt ?: 0L)
}
