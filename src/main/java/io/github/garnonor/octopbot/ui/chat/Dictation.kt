package io.github.garnonor.octopbot.ui.chat

import android.content.Context
import android.widget.Toast

import io.github.garnonor.octopbot.net.ChatBackend
import io.github.garnonor.octopbot.voice.VoiceInput

/**
 * Exceptions from finish never escape here; they end as a short toast.
 */
internal suspend fun dictate(
    input: VoiceInput,
    backend: ChatBackend,
    onHeard: (String) -> Unit,
    context: Context,
    unavailable: String,
) {
    // A non-empty transcript is handed on; a failure is shown with its message, or a fallback.
    runCatching { input.finish(backend) }
        .onSuccess { text -> if (text.isNotEmpty()) onHeard(text) }
        .onFailure { e -> Toast.makeText(context, e.message ?: unavailable, Toast.LENGTH_SHORT).show() }
}
