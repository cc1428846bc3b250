package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.device.DeviceToolbox
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.ImageAttachment
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.model.ModelOption
import io.github.garnonor.octopbot.model.StreamEvent
import io.github.garnonor.octopbot.model.VoiceSupport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The conversation endpoints the app drives, narrowed to an interface so the screens accept a fake in tests.
 */
interface ChatBackend {
    /** Streams a reply for a user turn. */
    fun send(
        text: String,
        images: List<ImageAttachment>,
        bot: BotProfile,
        conversation: String?,
        history: List<ChatMessage>,
        model: String?,
        device: DeviceToolbox = DeviceToolbox.None,
    ): Flow<StreamEvent>
    /**
     * Resumes the agent workflow after an approval prompt. A backend that cannot request approvals
     * returns an empty flow.
     */
    fun resumeHitl(
        bot: BotProfile,
        conversation: String,
        pendingId: String?,
        decisions: List<HitlDecision>,
    ): Flow<StreamEvent> = emptyFlow()
    /**
     * The bot roster, conversations, messages and deletion have no defaults, so every
     * implementation must provide them.
     */
    suspend fun bots(): List<BotProfile>
    suspend fun conversations(bot: BotProfile): List<ConversationSummary>
    /** Changes a bot's configured look. */
    suspend fun setLook(bot: BotProfile, look: Look)
    /**
     * The default transcript wraps this call, so a backend that implements only this method still
     * reopens threads, with null metadata.
     */
    suspend fun messages(conversation: ConversationSummary, bot: BotProfile): List<ChatMessage>
    /** Messages plus server metadata for a reopened thread; by default messages only. */
    suspend fun transcript(conversation: ConversationSummary, bot: BotProfile): Transcript =
        Transcript(messages(conversation, bot), null)
    /** Ends a run early on request. */
    suspend fun stop(conversation: String, bot: BotProfile)
    /**
     * This takes the full summary, unlike stop and send, which take only the conversation string.
     */
    suspend fun deleteConversation(conversation: ConversationSummary, bot: BotProfile)
    /** The server's model catalogue (may be empty). */
    suspend fun models(): List<ModelOption>
    /** Currently-advertised server transcription/synthesis capabilities. */
    suspend fun voiceSupport(): VoiceSupport?
    suspend fun transcribe(audio: ByteArray): String
    /**
     * Like transcribe, this has no default body, so every backend, a test fake included, must
     * supply it even when voiceSupport() returns null.
     */
    suspend fun speech(text: String): ByteArray
    /** The account this backend belongs to, for display. */
    val accountName: String?
    /** The human label for where this backend connects. */
    val connectionLabel: String
    /** True when this backend serves the shared group rooms. */
    val supportsGroups: Boolean
    /** Whether the bot roster is defined on this side. */
    val definesBotsLocally: Boolean
    /** Hands the push token to the backend; does nothing by default. */
    suspend fun registerPush(token: String) {}
    /** Signs the backend out. */
    suspend fun signOut()
}
