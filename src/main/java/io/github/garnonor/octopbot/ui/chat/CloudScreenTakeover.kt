package io.github.garnonor.octopbot.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Flips the takeover and, on success, refreshes the state, clears the shown url and counts up
 * the attempt so the screen image is loaded again.
 */
internal suspend fun takeOver(
    state: CloudFloatState,
    takenOver: Boolean,
    urlState: MutableState<String?>,
    attemptState: MutableIntState,
    workingState: MutableState<Boolean>,
) {
    // Asks for the opposite of takenOver; on failure only the spinner below changes.
    runCatching { state.server.setTakeover(state.botId, !takenOver) }
        .onSuccess {
            state.refresh()
            urlState.value = null
            attemptState.intValue = attemptState.intValue + 1
        }
    // The spinner is lifted whether or not the flip succeeded.
    workingState.value = false
}
