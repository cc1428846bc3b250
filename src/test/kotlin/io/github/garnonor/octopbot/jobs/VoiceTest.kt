/*
 * Exercises speech output and input through the UI. A reply is read aloud and stopped. The voice
 * screen sends the phrase set in MicrophoneStandIn.said and plays the answer. Dictation fills the
 * composer, and its result is dropped without a toast when the chat is left. Before each test, the
 * speech file is registered with Robolectric's media player shadow, every created MediaPlayer is
 * recorded in player, and audio recording is granted. Tests then wait on player.isPlaying and
 * check that the shadow's state reaches END.
 */
package io.github.garnonor.octopbot.jobs

import android.Manifest
import android.media.MediaPlayer
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.stubs.MicrophoneStandIn
import io.github.garnonor.octopbot.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Voice: a reply read aloud and stopped, the voice conversation screen, dictation in the composer. */
@Config(shadows = [MicrophoneStandIn::class])
class VoiceTest : AppTest() {
    /** The last player the app made. */
    private var player: MediaPlayer? = null

    @Before
    fun playerAndMicrophone() {
        // Robolectric's player plays the sources it is told of: the speech file the app writes, a minute long.
        val speech = DataSource.toDataSource(File(context.cacheDir, "speech").path)
        // Robolectric's player can only prepare sources it knows; this one lasts 60,000 ms with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(speech, ShadowMediaPlayer.MediaInfo(60_000, 0))
        // Keeps the newest player, so the assertions target the one playing the latest speech.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        // Granted up front so voice input and dictation are not held up by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @Test
    fun readsAReplyAloudAndStops() {
        openChief()
        send("hello there")
        answered("Echo: hello there")
        tap(string(R.string.chat_read_aloud))
        see(string(R.string.chat_stop_reading))
        until("the reply playing") { player?.isPlaying == true }
        // Exactly the echoed reply is sent for speech, once.
        assertEquals(listOf("Echo: hello there"), StandIns.own.spoken())
        tap(string(R.string.chat_stop_reading))
        gone(string(R.string.chat_stop_reading))
        // Stopping must release the player, which leaves its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun voiceScreenSendsWhatWasSaidAndSpeaksTheAnswer() {
        openLynxceChief()
        tap(string(R.string.chat_voice))
        // The phrase is set before talking starts, so the next listening returns it.
        MicrophoneStandIn.said = "what is the weather"
        // tapLast waits for at least two nodes with this label and taps the last one.
        tapLast(string(R.string.voice_tap_to_talk))
        see(string(R.string.voice_listening))
        // Sending ends listening; the phrase must appear as the user's message, followed by the
        // echoed answer and the speaking state.
        tap(string(R.string.chat_send))
        see("what is the weather")
        see("Echo: what is the weather")
        see(string(R.string.voice_speaking))
        until("the answer playing") { player?.isPlaying == true }
        // Firing the completion listener ends playback, after which the screen must return to
        // tap-to-talk and the player be at END.
        shadowOf(player).invokeCompletionListener()
        see(string(R.string.voice_tap_to_talk))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun dictationPutsWhatWasSaidInTheComposer() {
        openLynxceChief()
        MicrophoneStandIn.said = "remind me to buy bread"
        // The first tap starts listening and the second stops it, after which the phrase must land
        // in the composer.
        tap(string(R.string.chat_dictate))
        see(string(R.string.chat_listening))
        tap(string(R.string.chat_dictate))
        see("remind me to buy bread")
        gone(string(R.string.chat_listening))
        // Leaving the chat while what was said is written down drops it quietly.
        type("")
        // A 3 s delay on StandIns.lynxce keeps the transcription pending while the test leaves the
        // chat.
        StandIns.lynxce.delayMs = 3_000
        tap(string(R.string.chat_dictate))
        see(string(R.string.chat_listening))
        tap(string(R.string.chat_dictate))
        // Leaving before the result arrives must drop it; the toast count stays 0 after the UI
        // goes idle.
        activity.onBackPressedDispatcher.onBackPressed()
        gone(string(R.string.chat_dictate))
        ComposeProbe.idle()
        assertEquals(0, ShadowToast.shownToastCount())
    }

    /** The Lynxce account's chief: its backend offers speech-to-text (the own server's voice check is blank). */
    private fun openLynxceChief() {
        signInToLynxce()
        see("Chief")
        tap("Chief", exact = false)
        // The voice button appearing confirms the chat opened on a backend with speech-to-text.
        see(string(R.string.chat_voice))
    }
}
