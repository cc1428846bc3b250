/*
 * Shows one message as a short snackbar with no action button or dismiss icon.
 */
package io.github.garnonor.octopbot.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal class ShowNoticeSnackbar(
    private val snackbar: SnackbarHostState,
    private val message: String,
) {
    suspend fun run() {
        // showSnackbar suspends until this snackbar is dismissed or its short duration ends.
        snackbar.showSnackbar(
            message = message,
            actionLabel = null,
            withDismissAction = false,
            duration = SnackbarDuration.Short,
        )
    }
}
