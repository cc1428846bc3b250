package io.github.garnonor.octopbot.ui.editor

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import io.github.garnonor.octopbot.app.describe
import io.github.garnonor.octopbot.net.BotActivity
import io.github.garnonor.octopbot.net.ServerBackend

/** Coroutine body for `pause` / `resume`ing a scheduled CRON job. */
internal class CronToggleCoroutine(
    private val backend: ServerBackend,
    private val botId: String,
    private val job: BotActivity.UpcomingJob,
    private val on: Boolean,
    private val resources: Resources,
    private val error: MutableState<String?>,
    private val jobs: MutableState<List<BotActivity.UpcomingJob>>,
    private val changing: MutableState<String?>,
) {
    suspend fun run() {
        // A failed toggle only records the error text; it never skips the reload below.
        runCatching { backend.setCronEnabled(botId, job.id, on) }
            .onFailure { error.value = resources.describe(it) }
        // Reloaded either way so the list matches the server's current state.
        loadJobs(backend, botId, jobs, error, resources)
        // Cleared after the reload, on success and failure alike.
        changing.value = null
    }
}
