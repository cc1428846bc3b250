package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.device.DeviceToolbox
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.ImageAttachment
import io.github.garnonor.octopbot.model.StreamEvent
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

class ServerBackend :
    ChatBackend,
    CreditAccount {

    /**
     * Uploads and streamed runs share this client, whose 120 s call and read limits replace the
     * shared client's.
     */
    private val slowClient: OkHttpClient =
        Http.client.newBuilder()
            .callTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

    override suspend fun conversations(bot: BotProfile): List<ConversationSummary> =
        ServerProtocol.conversations(
            json("GET", "${agent(bot)}/threads", mapOf("limit" to "50")),
            bot.id,
        )

    override suspend fun messages(
        conversation: ConversationSummary,
        bot: BotProfile,
    ): List<ChatMessage> = transcript(conversation, bot).messages

    override suspend fun transcript(
        conversation: ConversationSummary,
        bot: BotProfile,
    ): Transcript {
        // The history may still be loading on the server; poll a bounded number of times.
        repeat(20) {
            val page =
                ServerProtocol.historyPage(
                    json(
                        "GET",
                        "${agent(bot)}/threads/${segment(conversation.id)}/history",
                        mapOf("limit" to "50"),
                    ),
                    toolLabels(),
                    bot.id,
                )
            if (!page.loading) {
                return Transcript(page.messages, page.pending)
            }
            // The server's retry hint is clamped to 300–3000 ms, so 20 polls wait at most about 60
            // s in total.
            delay(page.retryAfterMs.coerceIn(300L, 3000L))
        }
        // A history that is still loading after every poll gives an empty transcript with nothing
        // pending, not an error.
        return Transcript(emptyList(), null)
    }

    override suspend fun deleteConversation(
        conversation: ConversationSummary,
        bot: BotProfile,
    ) {
        raw("DELETE", "${agent(bot)}/threads/${segment(conversation.id)}")
    }

    // The server keeps the thread's history itself, so [history] is not sent.
    override fun send(
        text: String,
        images: List<ImageAttachment>,
        bot: BotProfile,
        conversation: String?,
        history: List<ChatMessage>,
        model: String?,
        device: DeviceToolbox,
    ): Flow<StreamEvent> =
        channelFlow {
            // Images upload one after another before the chat request; if any upload throws, the
            // chat is never posted.
            val files = images.mapIndexed { index, image -> upload(image, index, bot) }
            val request =
                Http.request(url("${agent(bot)}/chat"))
                    .header("Accept", "text/event-stream")
                    .post(Http.body(ServerProtocol.chat(text, files, conversation, model, device)))
                    .build()
            val call = slowClient.newCall(request)
            val mapper = ServerProtocol.FrameMapper(toolLabels(), bufferUntilResume = false)
            try {
                // Reading the event stream blocks, so it runs on the IO dispatcher while frames go
                // to the enclosing flow.
                withContext(Dispatchers.IO) { pumpFrames(call, mapper, conversation, this@channelFlow) }
            } finally {
                // Cancelling in finally closes the HTTP stream whenever the collector stops early
                // or pumping throws.
                call.cancel()
            }
        }

    /** Uploads one image attachment as a JPEG form part and returns the server's JSON object. */
    @Throws(ApiException::class)
    internal suspend fun upload(
        image: ImageAttachment,
        index: Int,
        bot: BotProfile,
    ): JsonObject {
        val timestamp = System.currentTimeMillis() / 1000
        // The index is made 1-based, e.g. the second image at timestamp 1000 becomes
        // "photo-1000-2.jpg".
        val filename = "photo-$timestamp-${index + 1}.jpg"
        val form = Http.form(listOf(FormPart.File("file", image.jpeg, filename, "image/jpeg")))

        val json =
            json("POST", "${agent(bot)}/upload", body = form, client = slowClient)
                .asObject() ?: throw ApiException.badResponse()
        return json
    }

    // ── Human-in-the-loop pause/resume ────────────────────────────────────

    /**
     * Resume a backend HITL pause: POST the decisions to the agent's
     * `/chat/hitl/resume` endpoint and stream the resumed run's events.
     * The OkHttp [call] is canceled when the flow ends or fails.
     */
    override fun resumeHitl(
        bot: BotProfile,
        conversation: String,
        pendingId: String?,
        decisions: List<HitlDecision>,
    ): Flow<StreamEvent> =
        channelFlow {
            val request =
                Http.request(url("${agent(bot)}/chat/hitl/resume"))
                    .header("Accept", "text/event-stream")
                    .post(Http.body(ServerProtocol.hitlResume(conversation, pendingId, decisions)))
                    .build()
            val call = slowClient.newCall(request)
            // Unlike send, a resumed run's mapper buffers until resume.
            val mapper = ServerProtocol.FrameMapper(toolLabels(), bufferUntilResume = true)
            try {
                withContext(Dispatchers.IO) { pumpFrames(call, mapper, conversation, this@channelFlow) }
            } finally {
                call.cancel()
            }
        }
}
