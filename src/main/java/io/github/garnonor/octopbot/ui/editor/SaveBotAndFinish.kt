package io.github.garnonor.octopbot.ui.editor

import androidx.compose.runtime.MutableState

import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.Look

// Saves the changes and, if that worked, goes back; then clears the saving state.
internal suspend fun saveBotAndFinish(
        model: AppViewModel,
        original: BotProfile?,
        name: String,
        persona: String,
        look: Look,
        onDone: () -> Unit,
        saving: MutableState<Boolean>
) {
    // A non-null result from saveBot counts as success, and only then is onDone called.
    if (model.saveBot(original, name, persona, look) != null) onDone()
    // Also cleared when the save fails.
    saving.value = false
}
