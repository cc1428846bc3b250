package io.github.garnonor.octopbot.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.ComposeProbe.text
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppViewModel
import io.github.garnonor.octopbot.net.ServerBackend
import io.github.garnonor.octopbot.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 6 and 7: the home list (previews, status, unread and replying marks, polling, retry) and the bot editor. */
class HomeTest : AppTest() {

    /** Signs in to the own server stand-in as the connect screen does; the start restores the session. */
    private fun signIn() = runBlocking {
        ServerBackend.signInWithLynxce(StandIns.ownOrigin, "ada@example.com", "secret", app.store)
    }

    /** Waits for [text] as [see] does, measuring the Compose roots each turn. */
    private fun look(text: String, present: Boolean = true) {
        try {
            until("'$text' ${if (present) "on screen" else "gone"}") { ComposeProbe.has(activity, text) == present }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message} in ${activity.texts}")
        }
    }

    /** Taps the last node showing [text] (the one in a menu or dialog over the screen), or the [nth] one. */
    private fun tapLast(text: String, nth: Int = -1) {
        val all = ComposeProbe.nodes(activity).filter { it.text() == text }
        var node = (if (nth < 0) all.lastOrNull() else all.getOrNull(nth)) ?: throw AssertionError("no '$text'")
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent!!
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ComposeProbe.idle()
    }

    /** Taps the editor's save button, whose label is a blank (hidden) string. */
    private fun tapSave() {
        var node = ComposeProbe.nodes(activity)
            .first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } == "" }
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent!!
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ComposeProbe.idle()
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        ComposeProbe.idle()
    }

    @Test
    fun replyShowsReplyingThenPreviewAndUnreadMark() {
        signIn()
        StandIns.own.delayMs = 150
        launch(""); look("Chief")
        tap("Chief", false)
        type("hello home")
        tap(string(R.string.chat_send))
        back()
        look(string(R.string.chat_replying))
        look("Echo: hello home")
        look(string(R.string.home_unread))
        // Opening the chat marks the preview read.
        tap("Chief", false)
        back()
        look("Echo: hello home")
        look(string(R.string.home_unread), false)
    }

    @Test
    fun failedBotStartIsRetriedAndPollingSeesItReady() {
        signIn()
        StandIns.own.failBot("main", "No model configured.")
        launch(""); look(string(R.string.bot_start_failed))
        tap(string(R.string.chat_retry))
        look("No model configured.")
        tapLast(string(R.string.chat_retry))
        // The start makes it preparing; the poll finds it ready.
        look(string(R.string.bot_start_failed), false)
        look(string(R.string.bot_preparing), false)
    }

    @Test
    fun newServerBotIsPreparingAndKeepsItsLook() {
        signIn()
        launch(""); look("Chief")
        tap(string(R.string.bot_new))
        tapLast(string(R.string.bot_new), 1)
        type("Scout")
        type("Looks around.", 1)
        look("Star")
        tap("Star")
        tap("violet")
        tapSave()
        look("Scout")
        look(string(R.string.bot_preparing))
        val model = ViewModelProvider(activity)[AppViewModel::class.java]
        val scout = model.bots.value.first { it.name == "Scout" }
        assertEquals("star", scout.look.shape)
        assertEquals("violet", scout.look.color)
    }

    @Test
    fun serverBotEditorChangesOnlyItsLook() {
        signIn()
        launch(""); look("Chief")
        ComposeProbe.longClick(activity, "Chief")
        tapLast(string(R.string.bot_edit))
        look(string(R.string.bot_edit_title))
        // A server bot keeps its name and cannot be deleted here.
        assertEquals(false, shows(string(R.string.bot_name)))
        assertEquals(false, shows(string(R.string.bot_delete)))
        tap("Star")
        look("violet")
        tap("violet")
        tapSave()
        look(string(R.string.bot_edit_title), false)
        val model = ViewModelProvider(activity)[AppViewModel::class.java]
        until("the server's new look") { model.bots.value.first { it.name == "Chief" }.look.shape == "star" }
        assertEquals("violet", model.bots.value.first { it.name == "Chief" }.look.color)
    }

    @Test
    fun localBotIsCreatedEditedAndDeletedInPhoneOnlyMode() {
        app.phoneModels.phoneOnly = true
        launch(""); look("Chief")
        tap(string(R.string.bot_new))
        tapLast(string(R.string.bot_new), 1)
        type("Scout")
        type("Looks around.", 1)
        tapSave()
        look(string(R.string.bot_name), false)
        look("Scout")
        ComposeProbe.longClick(activity, "Scout")
        look(string(R.string.bot_edit))
        tapLast(string(R.string.bot_edit))
        look(string(R.string.bot_name))
        type("Ranger")
        tapSave()
        look(string(R.string.bot_name), false)
        look("Ranger")
        look("Scout", false)
        ComposeProbe.longClick(activity, "Ranger")
        look(string(R.string.bot_edit))
        tapLast(string(R.string.bot_edit))
        look(string(R.string.bot_delete))
        tap(string(R.string.bot_delete))
        look(string(R.string.bot_delete_confirm, "Ranger"))
        tapLast(string(R.string.bot_delete))
        look("Ranger", false)
        assertEquals(emptyList<Any>(), runBlocking { app.store.customBots() })
    }
}
