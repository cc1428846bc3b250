package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.GroupDraft
import io.github.garnonor.octopbot.model.GroupGoal
import io.github.garnonor.octopbot.model.GroupMessage
import io.github.garnonor.octopbot.model.GroupSummary
import io.github.garnonor.octopbot.model.VoiceSupport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.WebSocket

class ServerBackend(
    private val http: OkHttpClient,
    private val slowClient: OkHttpClient
) : ChatBackend, CreditAccount {

    private val sockets = ConcurrentHashMap<String, WebSocket>()


    // --- capabilities ---
    private var voice: VoiceSupport? = null

    // Cached bot directory.
    private var directory: List<BotProfile> = emptyList()

    override suspend fun stop(conversation: String, bot: BotProfile) {
        // Nothing is sent when no socket is open for this conversation. The bot argument is not
        // used.
        sockets[conversation]?.send(ServerProtocol.cancel(conversation).toString())
    }

    // ---- group rooms ----

    suspend fun groups(): List<GroupSummary> {
        // When the cached directory is empty, bots() is called before the group list is requested.
        // Its return value is not used here.
        if (directory.isEmpty()) bots()
        return ServerProtocol.groups(json("GET", "/api/octop-bot/groups"))
    }

    suspend fun createGroup(name: String, members: List<BotProfile>) {
        val body = Http.body(ServerProtocol.groupCreate(name, members))
        json("POST", "/api/octop-bot/groups", body = body)
    }

    suspend fun groupMessages(groupId: String, afterId: String?): List<GroupMessage> {
        // A null afterId sends no after_id parameter at all.
        val query = if (afterId != null) mapOf("after_id" to afterId) else emptyMap()
        return ServerProtocol.groupMessages(json("GET", "${group(groupId)}/messages", query))
    }

    suspend fun groupDrafts(groupId: String): List<GroupDraft> =
        ServerProtocol.groupDrafts(json("GET", "${group(groupId)}/drafts"))

    suspend fun postGroupMessage(
        groupId: String, requestId: String, text: String, mentionIds: List<String>
    ) {
        val body = Http.body(ServerProtocol.groupPost(requestId, text, mentionIds))
        // Sent with the slow client.
        raw("POST", "${group(groupId)}/messages", body = body, client = slowClient)
    }

    /**
     * A non-object reply or a missing "text" field yields an empty string.
     */
    suspend fun groupMemory(groupId: String): String =
        json("GET", "${group(groupId)}/memory").asObject()?.str("text") ?: ""

    suspend fun groupGoal(groupId: String): GroupGoal =
        ServerProtocol.groupGoal(json("GET", "${group(groupId)}/goal"))

    // ---- voice ----

    override suspend fun voiceSupport(): VoiceSupport {
        // A failed probe falls back to VoiceSupport(false, false), and that result is cached too,
        // so this instance never retries the probe.
        voice?.let { return it }
        val support = runCatching { ServerProtocol.voiceSupport(json("GET", "/api/voice/active")) }
            .getOrDefault(VoiceSupport(false, false))
        return support.also { voice = it }
    }

    override suspend fun transcribe(audio: ByteArray): String {
        val body = Http.form(
            listOf(
                FormPart.File("audio", audio, "voice.m4a", "audio/mp4"),
                FormPart.Field("language", if (Http.isChinese()) "zh-CN" else "en-US")
            )
        )
        return json("POST", "/api/voice/stt", body = body, client = slowClient).asObject()?.str("text") ?: ""
    }

    override suspend fun speech(text: String): ByteArray {
        // Only the first 4000 UTF-16 chars of the text are sent. Longer text is cut silently.
        val body = Http.body(buildJsonObject { put("text", text.take(4000)) })
        return raw("POST", "/api/voice/tts", body = body, client = slowClient)
    }
}
