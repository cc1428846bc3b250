/*
 * Feeds every notice from the view model into the snackbar host through NoticeCollector.
 */
package io.github.garnonor.octopbot.ui

import androidx.compose.material3.SnackbarHostState
import io.github.garnonor.octopbot.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class NoticesEffect(
    private val model: AppViewModel,
    private val snackbar: SnackbarHostState,
) {
    suspend fun collect(scope: CoroutineScope) {
        // Suspends until the notices flow completes or the calling coroutine is cancelled.
        model.notices.collect(NoticeCollector(snackbar, scope))
    }
}
