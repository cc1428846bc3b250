package io.github.garnonor.octopbot.ui

/**
 * Predicate the splash gate awaits: passes the readiness value through,
 * so the first `true` ends the wait.
 */
internal class LaunchReadyPredicate {
    /**
     * Identity test: false values are skipped, and the first true stops first().
     */
    suspend fun test(ready: Boolean): Boolean = ready
}
