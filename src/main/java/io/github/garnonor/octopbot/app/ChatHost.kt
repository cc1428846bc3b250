package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.device.DeviceToolbox
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.HitlTexts
import io.github.garnonor.octopbot.net.ChatBackend

/**
 * Контракт хоста для [ChatSession].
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

    /** Инструменты устройства; по умолчанию [DeviceToolbox.None]. */
    val device: DeviceToolbox
        get() = DeviceToolbox.None

    /** Бот по id. */
    fun bot(id: String): BotProfile?

    /** Начало стриминга ответа бота [botId]. */
    fun replyStarted(botId: String)

    /** Конец стриминга ответа [messageId] бота [bot]. */
    fun replyEnded(bot: BotProfile, messageId: String, text: String?)

    /** Ошибка сессии. */
    fun failed(error: Throwable)
}
