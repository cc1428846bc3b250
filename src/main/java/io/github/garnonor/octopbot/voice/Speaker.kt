package io.github.garnonor.octopbot.voice

import android.content.Context
import android.media.MediaPlayer
import io.github.garnonor.octopbot.net.ChatBackend
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Reads replies aloud: the backend synthesises the audio ([ChatBackend.speech]) and the platform
 * player plays it at the rate the settings choose. One reply plays at a time.
 */
class Speaker(context: Context) {
    private val app = context.applicationContext

    /** The player of the reply being read, or null when nothing plays. */
    private var player: MediaPlayer? = null

    /** The [speak] call waiting for the end of playback. */
    private var playing: CancellableContinuation<Unit>? = null

    /** Playback speed; 1.0 is normal. */
    private var rate = 1f

    /** Sets the speed of the next reply read aloud. */
    fun setRate(rate: Float) {
        this.rate = rate
    }

    /**
     * Reads [text] aloud and returns when playback ends, is stopped, or fails. Cancelling the
     * calling coroutine stops playback. A backend without speech returns no audio, and then
     * nothing is played.
     */
    suspend fun speak(text: String, backend: ChatBackend) {
        // A new reading replaces the one playing.
        stop()
        val audio = backend.speech(text)
        if (audio.isEmpty()) return
        // The platform player reads from a file; the previous reading's file is overwritten.
        val file = withContext(Dispatchers.IO) { File(app.cacheDir, "speech").apply { writeBytes(audio) } }
        val mediaPlayer = MediaPlayer().apply {
            setDataSource(file.path)
            prepare()
        }
        if (rate != 1f) mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(rate)
        player = mediaPlayer
        suspendCancellableCoroutine { continuation ->
            playing = continuation
            continuation.invokeOnCancellation { stop() }
            mediaPlayer.setOnCompletionListener { stop() }
            mediaPlayer.setOnErrorListener { _, _, _ -> stop(); true }
            mediaPlayer.start()
        }
    }

    /** Stops the reply being read, and ends the [speak] call waiting on it. */
    fun stop() {
        player?.release()
        player = null
        playing?.takeIf { it.isActive }?.resume(Unit)
        playing = null
    }

    /** Frees the player; called when the view model goes. */
    fun release() {
        stop()
    }
}
