package io.github.garnonor.octopbot.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.garnonor.octopbot.device.DeviceCapability
import io.github.garnonor.octopbot.device.DeviceTool
import io.github.garnonor.octopbot.device.DeviceToolbox
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.StreamEvent
import io.github.garnonor.octopbot.store.AppStore
import io.github.garnonor.octopbot.store.LocalBots
import io.github.garnonor.octopbot.stubs.KeyStoreStandIn
import io.github.garnonor.octopbot.stubs.StandIns
import java.io.File
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The on-device tool loop against a local model server: announcing, thinking, gathered tool calls, parked writes. */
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
        val local = runBlocking { phoneModels.addLocal(StandIns.localModelOrigin) }
        phoneModels.useLocal(local.id, "local-chat")
        conversations = DeviceConversations(File(context.filesDir, "phone-chat-test.json").apply { delete() })
        backend = DeviceBackend(localBots, phoneModels, conversations, "Phone")
    }

    /** A phone offering one calendar tool, keeping the arguments it was run with. */
    private class Calendar(writes: Boolean) : DeviceToolbox {
        val runs = mutableListOf<JsonObject>()
        private val tool = DeviceTool("device_calendar_events", DeviceCapability.Calendar, writes, "Lists events.",
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") { putJsonObject("query") { put("type", "string") } }
                putJsonArray("required") { add(JsonPrimitive("query")) }
            })
        override suspend fun offered() = listOf(tool)
        override fun tool(name: String) = tool.takeIf { it.name == name }
        override suspend fun run(name: String, args: JsonObject): JsonObject = buildJsonObject { put("events", 2) }.also { runs += args }
        override fun label(name: String) = "Calendar"
    }

    private fun run(block: suspend () -> Unit) = runBlocking { withTimeout(60_000) { block() } }

    private fun text(events: List<StreamEvent>) = events.filterIsInstance<StreamEvent.Text>().joinToString("") { it.delta }

    @Test
    fun newTurnIsAnnouncedWithItsThinking() = run {
        val bot = localBots.all().first()
        val events = backend.send("hello phone", emptyList(), bot, null, emptyList(), null).toList()
        val id = (events.first() as StreamEvent.Conversation).id
        assertTrue(events.any { it is StreamEvent.Thinking })
        assertEquals("Echo: hello phone", text(events))
        assertEquals(listOf("hello phone", "Echo: hello phone"), conversations.messages(id).map { it.text })
        assertTrue(conversations.messages(id).last().thinking.startsWith("The user wrote"))
    }

    @Test
    fun streamedToolCallIsGatheredAndRunOrParked() = run {
        val bot = localBots.all().first()
        val ask = "list device_calendar_events"
        val reader = Calendar(writes = false)
        val read = backend.send(ask, emptyList(), bot, null, emptyList(), null, reader).toList()
        // The arguments came in two fragments; the tool ran once with them joined.
        assertEquals(listOf(buildJsonObject { put("query", ask) }), reader.runs)
        assertEquals(listOf(false, true), read.filterIsInstance<StreamEvent.Tool>().map { it.done })
        assertEquals("device_calendar_events returned: {\"events\":2}", text(read))

        val writer = Calendar(writes = true)
        val paused = backend.send(ask, emptyList(), bot, null, emptyList(), null, writer).toList()
        val conversation = (paused.first() as StreamEvent.Conversation).id
        val request = (paused.last() as StreamEvent.Hitl).request
        assertTrue(writer.runs.isEmpty())
        val resumed = backend.resumeHitl(bot, conversation, request.pendingId, listOf(HitlDecision.Approve)).toList()
        assertEquals(1, writer.runs.size)
        assertEquals("device_calendar_events returned: {\"events\":2}", text(resumed))
    }
}
