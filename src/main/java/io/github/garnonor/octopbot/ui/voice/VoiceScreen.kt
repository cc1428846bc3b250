/*
 * Runs a tap-driven voice turn with the bot. Tapping starts the microphone. Tapping again ends
 * recording and sends the transcript to the bot's chat. The code then waits for the streamed reply
 * and speaks it aloud. VoiceScreen owns the phase, transcript and notice state and drives the
 * voice input, the chat and the speaker from one tap handler. VoiceContent is a stateless view
 * that draws those values and passes taps back. A turn moves Idle, Listening, Transcribing,
 * Thinking, Speaking and back to Idle, and an error notice stays until the next recording starts.
 */
package io.github.garnonor.octopbot.ui.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.app.SessionState
import io.github.garnonor.octopbot.app.describe
import io.github.garnonor.octopbot.character.BotCharacter
import io.github.garnonor.octopbot.model.BotMotion
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.MessageRole
import io.github.garnonor.octopbot.model.MessageStatus
import io.github.garnonor.octopbot.ui.common.accentOf
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import io.github.garnonor.octopbot.ui.theme.OctopTheme
import io.github.garnonor.octopbot.voice.VoiceInput
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The voice conversation screen: spoken turns go to the bot's chat and the
 * reply is spoken back. The character reacts to the current phase.
 */
@Composable
fun VoiceScreen(model: AppViewModel, botId: String, onBack: () -> Unit) {
    // Nothing is drawn until the session is Ready, and the backend it carries is used for
    // recording, transcription and speech.
    val ready = model.session.collectAsStateWithLifecycle().value as? SessionState.Ready
        ?: return
    val backend = ready.backend
    // If no bot matches botId, the screen renders nothing instead of failing.
    val bot = model.bots.collectAsStateWithLifecycle().value
        .firstOrNull { it.id == botId } ?: return
    // Keyed on botId, so the same chat object is reused across recompositions and replaced only
    // when the bot changes.
    val chat = remember(botId) { model.chat(botId) }
    val chatState = chat.state.collectAsStateWithLifecycle().value
    // The live input level drives the size of the recording halo in VoiceContent.
    val level = model.voiceInput.level.collectAsStateWithLifecycle().value
    val partial = model.voiceInput.partial.collectAsStateWithLifecycle().value

    val context = LocalContext.current
    // Resources are captured here because getString is called later from coroutines and callbacks,
    // outside composition.
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // These are held with remember, not rememberSaveable, so a configuration change resets the
    // screen to Idle with no transcript or notice.
    var phase by remember { mutableStateOf(VoicePhase.Idle) }
    var transcript by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    // The job of the running turn is kept so a tap while Speaking can cancel it.
    val turnJob = remember { mutableStateOf<Job?>(null) }

    // Marks this bot as the one in a voice conversation while the screen is shown. Leaving also
    // stops listening and playback.
    DisposableEffect(botId) {
        model.voiceBotId = botId
        VoiceScreenDisposeResult(model)
    }

    // On a successful start, this clears the old transcript and enters Listening. On failure the
    // phase stays Idle and a notice is shown. An Unavailable error shows the unavailable text, and
    // any other error is reported as a denied microphone.
    fun listen() {
        notice = null
        scope.launch {
            try {
                model.voiceInput.start(backend)
                transcript = ""
                phase = VoicePhase.Listening
            } catch (e: VoiceInput.Unavailable) {
                notice = resources.getString(R.string.voice_unavailable)
            } catch (e: Throwable) {
                notice = resources.getString(R.string.voice_mic_denied)
            }
        }
    }

    fun finishListening() {
        // The phase is set before the coroutine launches, so the button is disabled for
        // Transcribing and a second tap cannot start another finish.
        phase = VoicePhase.Transcribing
        turnJob.value = scope.launch {
            val heard = runCatching { model.voiceInput.finish(backend) }
                .onFailure { notice = resources.describe(it) }
                .getOrDefault("")
            if (heard.isEmpty()) {
                if (notice == null) notice = resources.getString(R.string.voice_not_heard)
                phase = VoicePhase.Idle
            } else {
                transcript = heard
                phase = VoicePhase.Thinking
                chat.send(heard, emptyList())
                // Wait for the streamed reply to finish before speaking it. The chat's state flow
                // is followed, so the wait ends when its streaming flag drops.
                chat.state.map { it.streaming }.first { !it }
                // Only an assistant message counts as the answer. If the last message is still the
                // user's, answer is null and nothing is spoken.
                val answer = chat.state.value.messages.lastOrNull()
                    ?.takeIf { it.role == MessageRole.Assistant }
                // A Failed status wins over any text. The failure message, or a generic chat
                // failure, is shown and nothing is spoken.
                val error = (answer?.status as? MessageStatus.Failed)
                when {
                    error != null ->
                        notice = error.message ?: resources.getString(R.string.chat_failed)
                    // A null or blank reply skips speech and falls through to Idle.
                    !answer?.text.isNullOrBlank() -> {
                        phase = VoicePhase.Speaking
                        model.speaker.speak(answer!!.text!!, backend)
                    }
                }
                // Reached after speak returns, and also after an error or an empty reply, so every
                // completed turn ends in Idle.
                phase = VoicePhase.Idle
            }
        }
    }

    // The permission result continues the same path as a direct grant: granted starts listening,
    // and denied leaves a notice with the phase still Idle.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) listen() else notice = resources.getString(R.string.voice_mic_denied)
    }

    // A single button serves every phase, and this handler picks the action from the current
    // phase.
    fun tap() {
        when (phase) {
            VoicePhase.Idle -> {
                // Permission is checked on every tap from Idle, so a permission revoked in
                // settings sends the user back through the request dialog.
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) listen() else permission.launch(Manifest.permission.RECORD_AUDIO)
            }
            VoicePhase.Listening -> finishListening()
            // Ignored because the finish is already running; the button is also disabled in this
            // phase.
            VoicePhase.Transcribing -> {}
            // Only asks the chat to stop. The phase is left alone, and the turn coroutine moves it
            // on once its wait ends.
            VoicePhase.Thinking -> chat.stop()
            VoicePhase.Speaking -> {
                model.speaker.stop()
                // Also cancels the running turn so it does not go on speaking.
                turnJob.value?.cancel()
                phase = VoicePhase.Idle
            }
        }
    }

    // This uses the ordering of VoicePhase, so the reply shows only in Thinking and later phases.
    // After a turn returns to Idle, the reply text is hidden even though the message stays in the
    // chat.
    val reply = chatState.messages.lastOrNull()
        ?.takeIf {
            it.role == MessageRole.Assistant && phase >= VoicePhase.Thinking
        }?.text

    val palette = accentOf(bot.look)
    OctopTheme(palette) {
        VoiceContent(
            bot = bot,
            phase = phase,
            motion = when (phase) {
                VoicePhase.Listening, VoicePhase.Transcribing -> BotMotion.Searching
                // While the reply streams, the character mirrors the chat's own motion when it
                // reports Thinking, and shows Working otherwise.
                VoicePhase.Thinking ->
                    if (chatState.motion == BotMotion.Thinking) BotMotion.Thinking else BotMotion.Working
                VoicePhase.Speaking -> BotMotion.Working
                VoicePhase.Idle -> BotMotion.Idle
            },
            transcript = if (phase == VoicePhase.Listening) partial else transcript,
            reply = reply.orEmpty(),
            notice = notice,
            level = level,
            onTap = ::tap,
            onClose = onBack,
        )
    }
}

/**
 * Draws one voice screen from plain values and holds no state of its own apart from the animated
 * halo scale and the scroll position.
 */
@Composable
fun VoiceContent(
    bot: BotProfile,
    phase: VoicePhase,
    motion: BotMotion,
    transcript: String,
    reply: String,
    notice: String?,
    level: Float,
    onTap: () -> Unit,
    onClose: () -> Unit,
) {
    val palette = LocalPalette.current
    // Level maps linearly to scale. Level 0 gives 1.0 and level 1 gives 1.35, so the 96 dp halo
    // grows to about 130 dp. The change animates instead of jumping.
    val levelScale by animateFloatAsState(1f + 0.35f * level, label = "level")
    Box(
        Modifier.fillMaxSize().background(palette.background),
    ) {
        IconButton(
            onClick = onClose,
            modifier = Modifier.statusBarsPadding().padding(8.dp),
            content = VoiceScreenSlots.closeIcon,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(top = 56.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                bot.name,
                style = MaterialTheme.typography.titleMedium,
                color = palette.secondary,
            )
            // This spacer and the one after the text block split the spare height equally, which
            // keeps the character and text centred between the title and the controls.
            Spacer(Modifier.weight(1f))
            BotCharacter(
                look = bot.look,
                size = 200.dp,
                motion = motion,
                seed = bot.id,
            )
            Spacer(Modifier.height(28.dp))

            // Capped at 220 dp and scrollable, so long transcripts or replies cannot push the talk
            // button off screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (transcript.isNotBlank()) {
                    Text(
                        transcript,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                }
                if (reply.isNotBlank()) {
                    // Only the first 600 characters of the reply are shown.
                    Text(
                        reply.take(600),
                        style = MaterialTheme.typography.bodyLarge,
                        color = palette.secondary,
                        textAlign = TextAlign.Center,
                    )
                }
                notice?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.weight(1f))

            // A status line names the current phase under the character.
            Text(
                stringResource(
                    when (phase) {
                        VoicePhase.Idle -> R.string.voice_tap_to_talk
                        VoicePhase.Listening -> R.string.voice_listening
                        VoicePhase.Transcribing -> R.string.voice_transcribing
                        VoicePhase.Thinking -> R.string.voice_thinking
                        VoicePhase.Speaking -> R.string.voice_speaking
                    }
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = palette.secondary,
            )
            Spacer(Modifier.height(16.dp))
            Box(contentAlignment = Alignment.Center) {
                // The recording halo grows with the input level.
                if (phase == VoicePhase.Listening) {
                    // Declared before the button inside the same Box, so the halo draws underneath
                    // it and shows around its edge as it grows.
                    Box(
                        Modifier
                            .size(96.dp)
                            .scale(levelScale)
                            .clip(CircleShape)
                            .background(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
                            )
                    )
                }
                IconButton(
                    onClick = onTap,
                    modifier = Modifier
                        .size(84.dp)
                        .clip(CircleShape)
                        .background(
                            if (phase == VoicePhase.Listening) MaterialTheme.colorScheme.primary
                            else palette.text
                        ),
                    enabled = phase != VoicePhase.Transcribing,
                ) {
                    // The icon shows a microphone to start, an up arrow to send while recording,
                    // and a stop sign in every later phase, where a tap interrupts.
                    Icon(
                        when (phase) {
                            VoicePhase.Idle -> Icons.Rounded.Mic
                            VoicePhase.Listening -> Icons.Rounded.ArrowUpward
                            else -> Icons.Rounded.Stop
                        },
                        contentDescription = stringResource(
                            when (phase) {
                                VoicePhase.Idle -> R.string.voice_tap_to_talk
                                VoicePhase.Listening -> R.string.chat_send
                                else -> R.string.chat_stop
                            }
                        ),
                        modifier = Modifier.size(36.dp),
                        tint = if (phase == VoicePhase.Listening) MaterialTheme.colorScheme.onPrimary
                        else palette.background,
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun VoicePreview() {
    // Previews the content in the dark theme.
    OctopTheme(dark = true, content = VoiceScreenSlots.voiceContentPreview)
}
