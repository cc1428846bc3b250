package io.github.garnonor.octopbot.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The home list (previews, status, unread and replying marks, polling, retry) and the bot editor. */
class HomeTest : AppTest() {

    /** Signs in to the own server stand-in as the connect screen does; the start restores the session. */
    private fun signIn() = runBlocking {
        // The session is written into app.store before any launch, so the test's first launch
        // starts already signed in.
        ServerBackend.signInWithLynxce(StandIns.ownOrigin, "ada@example.com", "secret", app.store)
    }

    /** Taps the editor's save button, whose label is a blank (hidden) string. */
    private fun tapSave() {
        // Takes the first node whose joined Text equals the save label; first throws
        // NoSuchElementException if none is on screen.
        var node = ComposeProbe.nodes(activity)
            .first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } == "" }
        // The text node itself may carry no click action, so the loop climbs parents until one
        // does; parent!! throws if the root is passed without finding one.
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent!!
        // The action is invoked directly rather than through a touch event, and idle lets Compose
        // settle before the next check.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ComposeProbe.idle()
    }

    private fun back() {
        // Back goes through the dispatcher so the registered back callbacks run, then idle waits
        // for the resulting redraw.
        activity.onBackPressedDispatcher.onBackPressed()
        ComposeProbe.idle()
    }

    @Test
    fun replyShowsReplyingThenPreviewAndUnreadMark() {
        openChief()
        // A reply that ends in the open chat is read.
        send("one")
        // This reply lands while its chat is open, so back on home its preview must show with no
        // unread mark.
        answered("Echo: one")
        back()
        see("Echo: one")
        assertEquals(false, shows(string(R.string.home_unread)))
        // A 150 ms delay keeps the next reply pending after going back, so home first shows the
        // replying mark, then the preview with the unread mark once it lands.
        StandIns.own.delayMs = 150
        tap("Chief", false)
        send("hello home")
        back()
        see(string(R.string.chat_replying))
        see("Echo: hello home")
        see(string(R.string.home_unread))
        // Opening the chat marks the preview read.
        tap("Chief", false)
        back()
        see("Echo: hello home")
        gone(string(R.string.home_unread))
    }

    @Test
    fun failedBotStartIsRetriedAndPollingSeesItReady() {
        signIn()
        // The bot named main fails to start with this message, so the first launch shows the
        // start-failed state.
        StandIns.own.failBot("main", "No model configured.")
        launch(""); see(string(R.string.bot_start_failed))
        tap(string(R.string.chat_retry))
        see("No model configured.")
        // tapLast picks the last node labelled retry, a second retry control that appears with the
        // failure message.
        tapLast(string(R.string.chat_retry))
        // The start makes it preparing; the poll finds it ready.
        gone(string(R.string.bot_start_failed))
        gone(string(R.string.bot_preparing))
    }

    @Test
    fun newServerBotIsPreparingAndKeepsItsLook() {
        signIn()
        launch(""); see("Chief")
        tap(string(R.string.bot_new))
        tapLast(string(R.string.bot_new))
        type("Scout")
        type("Looks around.", 1)
        see("Star")
        tap("Star")
        tap("violet")
        // Saving with the star shape and violet colour; the look must survive the server's
        // preparing phase checked below.
        tapSave()
        see("Scout")
        see(string(R.string.bot_preparing))
        // The server reports the bot ready within a second; the list follows without a pull.
        gone(string(R.string.bot_preparing))
        // The activity-scoped AppViewModel is read to check the stored look values, not only what
        // the list draws.
        val model = ViewModelProvider(activity)[AppViewModel::class.java]
        val scout = model.bots.value.first { it.name == "Scout" }
        assertEquals("star", scout.look.shape)
        assertEquals("violet", scout.look.color)
    }

    @Test
    fun serverBotEditorChangesOnlyItsLook() {
        signIn()
        launch(""); see("Chief")
        // A long click on the bot opens its menu, where the edit entry is the last node with that
        // label.
        ComposeProbe.longClick(activity, "Chief")
        tapLast(string(R.string.bot_edit), 1)
        see(string(R.string.bot_edit_title))
        // A server bot keeps its name and cannot be deleted here.
        assertEquals(false, shows(string(R.string.bot_name)))
        assertEquals(false, shows(string(R.string.bot_delete)))
        tap("Star")
        see("violet")
        tap("violet")
        tapSave()
        gone(string(R.string.bot_edit_title))
        val model = ViewModelProvider(activity)[AppViewModel::class.java]
        // The new look reaches the model only after the server round trip, so the shape is awaited
        // with until and the colour then checked once.
        until("the server's new look") { model.bots.value.first { it.name == "Chief" }.look.shape == "star" }
        assertEquals("violet", model.bots.value.first { it.name == "Chief" }.look.color)
    }

    @Test
    fun localBotIsCreatedEditedAndDeletedInPhoneOnlyMode() {
        // Phone-only mode is set before launch, so the new bot is made locally and kept in
        // app.store.
        app.phoneModels.phoneOnly = true
        launch(""); see("Chief")
        tap(string(R.string.bot_new))
        tapLast(string(R.string.bot_new))
        type("Scout")
        type("Looks around.", 1)
        tapSave()
        gone(string(R.string.bot_name))
        see("Scout")
        ComposeProbe.longClick(activity, "Scout")
        see(string(R.string.bot_edit))
        tapLast(string(R.string.bot_edit), 1)
        see(string(R.string.bot_name))
        type("Ranger")
        tapSave()
        gone(string(R.string.bot_name))
        see("Ranger")
        gone("Scout")
        ComposeProbe.longClick(activity, "Ranger")
        see(string(R.string.bot_edit))
        tapLast(string(R.string.bot_edit), 1)
        see(string(R.string.bot_delete))
        tap(string(R.string.bot_delete))
        see(string(R.string.bot_delete_confirm, "Ranger"))
        // The first delete tap opens the confirmation naming the bot; tapLast presses the dialog's
        // own delete button.
        tapLast(string(R.string.bot_delete))
        gone("Ranger")
        // An empty customBots list shows the bot was removed from storage and not only from the
        // screen.
        assertEquals(emptyList<Any>(), runBlocking { app.store.customBots() })
    }
}
