package io.github.garnonor.octopbot.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/**
 * Pause-or-dispose result for `LifecycleResumePauseEffect` that cancels the
 * running check job.
 */
class PauseCancelEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val check: Job,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Called on pause and on dispose alike, so the check job stops whenever the screen leaves
     * resumed.
     */
    override fun runPauseOrOnDisposeEffect() {
        check.cancel()
    }
}
