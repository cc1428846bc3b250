package io.github.garnonor.octopbot.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects [AppViewModel.notices] into the snackbar host.
 */
internal class NoticeCollector(
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Drop anything already showing so a new notice never
        // queues behind a visible one.
        snackbar.currentSnackbarData?.dismiss()
        // Shown in its own coroutine, because awaiting it here would suspend collection until the
        // snackbar closes.
        scope.launch {
            ShowNoticeSnackbar(snackbar, value).run()
        }
    }
}
