package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.model.VoiceSupport
import io.github.garnonor.octopbot.store.LocalBots
import java.util.UUID
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonObject
import okhttp3.Request

/**
 * The phone runs the agent itself, with no gateway behind it. Everything around an answer is
 * inherited from [PhoneChat]; conversations are read from and written to [DeviceConversations].
 */
class DeviceBackend(
    localBots: LocalBots,
    phoneModels: PhoneModels,
    private val store: DeviceConversations,
    override val accountName: String?,
) : PhoneChat(localBots, phoneModels) {

    /** There is no service behind this backend to be connected to. */
    override val connectionLabel = ""

    /**
     * These calls use only the conversation or bot id the store keys on.
     */
    override suspend fun conversations(bot: BotProfile) = store.conversations(bot.id)

    override suspend fun messages(conversation: ConversationSummary, bot: BotProfile) =
        store.messages(conversation.id)

    override suspend fun deleteConversation(conversation: ConversationSummary, bot: BotProfile) {
        store.delete(conversation.id)
    }

    /** There is nothing on a server to enumerate. */
    override suspend fun models(): List<ModelOption> = emptyList()

    /**
     * Each call gives a fresh random id, and the `device-` prefix sets ids made on the phone apart
     * from any other kind.
     */
    override fun newSessionId(): String = "device-${UUID.randomUUID()}"

    /** Creates the stored conversation with the user's first message. */
    override suspend fun started(sessionId: String, bot: BotProfile, text: String) {
        store.create(sessionId, bot.id, text)
    }

    /** Appends the finished turn; the model that answered is not stored. */
    override fun finished(
        sessionId: String,
        user: String,
        startedAt: Long,
        answer: String,
        thinking: String,
        model: String?,
    ) {
        // Only the answer is trimmed; thinking is stored exactly as produced.
        store.append(sessionId, user, startedAt, answer.trim(), thinking)
    }

    /** There is no gateway to reach, so this always fails with [ModelSourceException.Reason.NoModel]. */
    override suspend fun gatewayRequest(body: JsonObject, renew: Boolean): Request {
        throw ModelSourceException(ModelSourceException.Reason.NoModel)
    }

    /** No speech service to be signed into. */
    override suspend fun voiceSupport() = VoiceSupport(false, false)

    /**
     * Voice is reported unsupported, so these return empty results rather than throwing.
     */
    override suspend fun transcribe(audio: ByteArray): String = ""

    override suspend fun speech(text: String): ByteArray = ByteArray(0)

    /** Stops whatever is still running. */
    override suspend fun signOut() {
        // Running answers are cancelled first. Cancelling the scope after that stops any later
        // launch in it, so this backend cannot be reused once signed out.
        cancelAll()
        background.cancel()
    }
}
