package io.github.garnonor.octopbot.net

/**
 * Arguments are swapped to sort descending, so the bucket with the most tokens comes first.
 */
internal class UsageByTotalTokensDesc : Comparator<ServerProtocol.UsageBucket> {
    override fun compare(
        a: ServerProtocol.UsageBucket,
        b: ServerProtocol.UsageBucket,
    ): Int = compareValues(b.totalTokens, a.totalTokens)
}
