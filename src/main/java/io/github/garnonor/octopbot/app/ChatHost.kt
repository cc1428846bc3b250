package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.device.DeviceToolbox
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.HitlTexts
import io.github.garnonor.octopbot.net.ChatBackend

/**
 * What a [ChatSession] needs from its host.
 */
interface ChatHost {
    val hitlTexts: HitlTexts
    /**
     * runStream calls resumeHitl on it to continue after requests the device runs itself.
     */
    val backend: ChatBackend

    /**
     * Nullable result; suspends, so it needs a coroutine.
     */
    suspend fun model(): String?

    /** The device's tools; [DeviceToolbox.None] by default. */
    val device: DeviceToolbox
        get() = DeviceToolbox.None

    /** The bot with this id. */
    fun bot(id: String): BotProfile?

    /** A reply of bot [botId] starts streaming. */
    fun replyStarted(botId: String)

    /** Reply [messageId] of bot [bot] has finished streaming. */
    fun replyEnded(bot: BotProfile, messageId: String, text: String?)

    /** A failure in the session. */
    fun failed(error: Throwable)
}
