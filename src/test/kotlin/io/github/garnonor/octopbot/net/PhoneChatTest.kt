/*
 * Checks DeviceBackend's on-phone chat against the model server at StandIns.localModelOrigin.
 * Setup registers that server in PhoneModels, selects model local-chat, and backs
 * DeviceConversations with a file deleted first. The test collects one send's StreamEvent flow. It
 * expects a leading Conversation event, a Thinking event and the echoed text, then checks that
 * both turns were saved with the reply's thinking.
 */
package io.github.garnonor.octopbot.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.model.StreamEvent
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.LocalBots
import io.github.garnonor.octopbot.stubs.KeyStoreStandIn
import io.github.garnonor.octopbot.stubs.StandIns
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The phone's own chat against a local model server: a new turn is announced with its thinking and kept. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PhoneChatTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var localBots: LocalBots
    private lateinit var conversations: DeviceConversations
    private lateinit var backend: DeviceBackend

    @Before
    fun setUp() {
        KeyStoreStandIn.install()
        StandIns.start().reset()
        localBots = LocalBots(context, AppStore(context))
        val phoneModels = PhoneModels(context)
        // addLocal suspends, so it runs under runBlocking; its returned id selects the model in
        // useLocal.
        val local = runBlocking { phoneModels.addLocal(StandIns.localModelOrigin) }
        phoneModels.useLocal(local.id, "local-chat")
        // Deleting the file first keeps conversations from an earlier run out of this one.
        conversations = DeviceConversations(File(context.filesDir, "phone-chat-test.json").apply { delete() })
        backend = DeviceBackend(localBots, phoneModels, conversations, "Phone")
    }

    private fun run(block: suspend () -> Unit) = runBlocking { withTimeout(60_000) { block() } }

    /**
     * Joins the Text deltas in arrival order into the reply's full text.
     */
    private fun text(events: List<StreamEvent>) = events.filterIsInstance<StreamEvent.Text>().joinToString("") { it.delta }

    @Test
    fun newTurnIsAnnouncedWithItsThinking() = run {
        val bot = localBots.all().first()
        val events = backend.send("hello phone", emptyList(), bot, null, emptyList(), null).toList()
        // The first event must be Conversation; its id is then used to read the stored messages.
        val id = (events.first() as StreamEvent.Conversation).id
        assertTrue(events.any { it is StreamEvent.Thinking })
        assertEquals("Echo: hello phone", text(events))
        // Both the user's text and the reply are kept, in that order.
        assertEquals(listOf("hello phone", "Echo: hello phone"), conversations.messages(id).map { it.text })
        // The stored reply keeps the thinking that was streamed with it.
        assertTrue(conversations.messages(id).last().thinking.startsWith("The user wrote"))
    }
}
