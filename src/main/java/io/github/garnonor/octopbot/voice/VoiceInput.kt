package io.github.garnonor.octopbot.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import io.github.garnonor.octopbot.net.ChatBackend
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Speech input: records the microphone as AAC in an MPEG-4 file (the `voice.m4a` the backends
 * upload) and has the backend transcribe it ([ChatBackend.transcribe]). The caller holds
 * RECORD_AUDIO before [start].
 */
class VoiceInput(context: Context) {
    /** Thrown by [start] when the backend offers no speech-to-text. */
    class Unavailable : Exception()

    private val app = context.applicationContext

    /** Polls the recorder's input level while recording. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _level = MutableStateFlow(0f)

    /** The input level, 0..1, while recording; 0 otherwise. */
    val level: StateFlow<Float> = _level

    private val _partial = MutableStateFlow("")

    /**
     * The transcript heard so far. The recording is transcribed as a whole in [finish], so this
     * stays empty while listening.
     */
    val partial: StateFlow<String> = _partial

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var meter: Job? = null

    /** Starts recording; a recording already running is dropped first. */
    suspend fun start(backend: ChatBackend) {
        if (backend.voiceSupport()?.stt != true) throw Unavailable()
        cancel()
        val target = File(app.cacheDir, "voice.m4a")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(app)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setOutputFile(target.path)
        mediaRecorder.prepare()
        mediaRecorder.start()
        recorder = mediaRecorder
        file = target
        _partial.value = ""
        meter = scope.launch {
            while (isActive) {
                _level.value = (mediaRecorder.maxAmplitude / 32767f).coerceIn(0f, 1f)
                delay(100)
            }
        }
    }

    /**
     * Stops recording and returns what the backend heard, trimmed; "" when nothing was recorded
     * or heard.
     */
    suspend fun finish(backend: ChatBackend): String {
        val audio = file ?: return ""
        file = null
        // stop() throws when the recorder received no audio yet: nothing was heard then.
        val recorded = stopRecording()
        val bytes = withContext(Dispatchers.IO) { audio.readBytes().also { audio.delete() } }
        if (!recorded || bytes.isEmpty()) return ""
        return backend.transcribe(bytes).trim()
    }

    /** Stops recording without a result. */
    fun cancel() {
        stopRecording()
        file?.delete()
        file = null
    }

    /** Stops and frees the recorder; false when it had recorded nothing. */
    private fun stopRecording(): Boolean {
        meter?.cancel()
        meter = null
        _level.value = 0f
        val mediaRecorder = recorder ?: return false
        recorder = null
        val stopped = runCatching { mediaRecorder.stop() }.isSuccess
        mediaRecorder.release()
        return stopped
    }
}
