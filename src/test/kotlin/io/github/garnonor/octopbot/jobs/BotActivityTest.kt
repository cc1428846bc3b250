package io.github.garnonor.octopbot.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.ComposeProbe.text
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.stubs.StandIns
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A bot's activity (upcoming jobs, cron on/off, library, open a file) and the cloud computer panel. */
class BotActivityTest : AppTest() {

    /** Signs in to the cloud bot server stand-in, where the app reaches it (bot.lynxce.cn). */
    private fun signIn() = runBlocking {
        ServerBackend.signInWithLynxce("https://bot.lynxce.cn", "ada@example.com", "secret", app.store)
    }

    /** Has the chief answer [text] on the server, as a chat turn would (setting up its jobs, files, computer). */
    private fun say(text: String) {
        val token = runBlocking { app.store.serverSession() }!!.token
        val request = Request.Builder().url(StandIns.cloudOrigin + "/api/agents/main/chat")
            .header("Authorization", "Bearer $token")
            .post("""{"text":"$text"}""".toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { it.body.string() }
    }

    /** Opens the chief's editor from home (long press, edit). */
    private fun editChief() {
        launch("")
        see("Chief")
        ComposeProbe.longClick(activity, "Chief")
        tapLast(string(R.string.bot_edit), 1)
        see(string(R.string.bot_edit_title))
    }

    private fun switchState(description: String) = ComposeProbe.nodes(activity)
        .first { it.text() == description }.config.getOrNull(SemanticsProperties.ToggleableState)

    @Test
    fun activityListsJobsTogglesCronAndOpensALibraryFile() {
        signIn()
        val job = "remind me every morning and write a file"
        say(job)
        editChief()
        tap(string(R.string.profile_entry))
        see(job)
        see("every morning")
        val toggle = string(R.string.profile_toggle, job)
        assertEquals(ToggleableState.On, switchState(toggle))
        tap(toggle)
        // The switch stays off when the activity is loaded again from the server.
        activity.onBackPressedDispatcher.onBackPressed()
        see(string(R.string.profile_entry))
        tap(string(R.string.profile_entry))
        see(job)
        until("cron off") { switchState(toggle) == ToggleableState.Off }

        tap(string(R.string.profile_library))
        see(string(R.string.profile_today))
        see("echo-")
        tap("echo-", false)
        until("the file opened") { shadowOf(app).peekNextStartedActivity() != null }
        assertNotNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun cloudComputerPanelShowsItsStateAndPauses() {
        signIn()
        say("open the browser on the computer")
        editChief()
        see(string(R.string.computer_state_running))
        // With no app for its screen, opening it shows a failure and frees the buttons.
        shadowOf(app).checkActivities(true)
        tap(string(R.string.computer_view))
        see(string(R.string.error_network))
        val pause = string(R.string.computer_pause)
        until("the buttons free") { ComposeProbe.nodes(activity).any { it.text() == pause && SemanticsProperties.Disabled !in it.config } }
        tap(pause)
        see(string(R.string.computer_state_paused))
    }
}
