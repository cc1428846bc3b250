package io.github.garnonor.octopbot.stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Stands in for the microphone behind android.media.MediaRecorder (voice/VoiceInput.kt). Robolectric's own shadow
 * of MediaRecorder runs the recorder's states but writes no output file; this shadow of it (a test class names it
 * in `@Config(shadows = [MicrophoneStandIn::class])`) writes what the user says ([said]) into the output file when
 * a recording stops, as plain text, which the speech-to-text stand-ins transcribe as that text (StandIns.kt's
 * `heard`).
 */
@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        outputPath?.let { File(it).writeText(said) }
    }

    companion object {
        /** What the user says into the microphone while it records. */
        @Volatile
        var said = ""
    }
}
