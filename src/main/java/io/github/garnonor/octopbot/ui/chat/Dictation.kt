package io.github.garnonor.octopbot.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat

import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.net.ChatBackend
import io.github.garnonor.octopbot.voice.VoiceInput

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Whether dictation is on, plus the callback that flips it.
 */
class Dictation(
    val active: Boolean,
    val toggle: () -> Unit,
)

/**
 * Dictation into a text field: the first toggle starts listening (asking for the microphone
 * first), the second stops and hands the transcript to [onHeard]. Listening is cancelled when the
 * caller leaves the composition.
 */
@Composable
fun VoiceInput.rememberDictation(backend: ChatBackend, onHeard: (String) -> Unit): Dictation {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var active by remember { mutableStateOf(false) }
    val unavailable = stringResource(R.string.voice_unavailable)
    val micDenied = stringResource(R.string.voice_mic_denied)
    // The latest callback is used when the transcript arrives, not the one from the first toggle.
    val heard by rememberUpdatedState(onHeard)

    fun listen() {
        scope.launch {
            try {
                start(backend)
                active = true
            } catch (e: VoiceInput.Unavailable) {
                Toast.makeText(context, unavailable, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, micDenied, Toast.LENGTH_SHORT).show()
            }
        }
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) listen() else Toast.makeText(context, micDenied, Toast.LENGTH_SHORT).show()
    }

    DisposableEffect(this) {
        onDispose { if (active) cancel() }
    }

    return Dictation(active) {
        if (!active) {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) listen() else permission.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            active = false
            scope.launch { dictate(this@rememberDictation, backend, heard, context, unavailable) }
        }
    }
}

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
        .onSuccess { text -> if (!text.isNullOrEmpty()) onHeard(text) }
        .onFailure { e ->
            // Leaving the screen cancels the dictation: no failure to show.
            if (e is CancellationException) throw e
            Toast.makeText(context, e.message ?: unavailable, Toast.LENGTH_SHORT).show()
        }
}
