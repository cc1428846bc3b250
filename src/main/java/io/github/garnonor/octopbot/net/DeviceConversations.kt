/*
 * Keeps each bot's conversations as a list of Stored records held in memory and mirrored to a JSON
 * file through Http.json. The list is read once at construction, and each change builds a new list
 * and then calls save. A conversation must be created before append adds turns to it, because
 * append ignores unknown ids. Reads turn stored records into ConversationSummary and ChatMessage
 * values.
 */
package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ConversationSummary
import io.github.garnonor.octopbot.model.MessageRole
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

/**
 * Keeps on-device conversations in one JSON file.
 *
 * Capped at [LIMIT] conversations (least recently updated dropped) so the
 * file stays small — the whole file is rewritten on every save.
 *
 * Thread-safe: the methods are synchronized so concurrent read-modify-write
 * calls don't lose messages.
 */
class DeviceConversations(private val file: File) {
    private val serializer = ListSerializer(Stored.serializer())
    /**
     * Any read or parse failure, including a missing file, starts the store empty instead of
     * failing construction.
     */
    private var all: List<Stored> = try {
        Http.json.decodeFromString(serializer, file.readText())
    } catch (_: Throwable) {
        emptyList()
    }

    @Synchronized
    fun conversations(bot: String): List<ConversationSummary> =
        all.filter { it.botId == bot }
            .sortedByDescending { it.updatedAt }
            .map { ConversationSummary(id = it.id, title = it.title, updatedAt = it.updatedAt, botId = it.botId) }

    @Synchronized
    fun messages(id: String): List<ChatMessage> =
        all.firstOrNull { it.id == id }?.messages.orEmpty().map {
            ChatMessage(
                role = if (it.role == "user") MessageRole.User else MessageRole.Assistant,
                text = it.text,
                thinking = it.thinking.orEmpty(),
                createdAt = it.createdAt,
            )
        }

    @Synchronized
    fun create(id: String, bot: String, title: String) {
        // A duplicate id is ignored, so a second create keeps the first title and messages.
        if (all.any { it.id == id }) return
        // Keeps the first line of the trimmed title, at most 40 characters, so "  Hello\nworld"
        // becomes "Hello".
        val short = title.trim().lineSequence().firstOrNull().orEmpty().take(40)
        all = all + Stored(id = id, botId = bot, title = short, updatedAt = System.currentTimeMillis(), messages = emptyList())
        save()
    }

    /** Record one completed turn (user question + assistant answer). */
    @Synchronized
    fun append(id: String, user: String, startedAt: Long, answer: String, thinking: String) {
        val idx = all.indexOfFirst { it.id == id }
        if (idx < 0) return
        val now = System.currentTimeMillis()
        // The user message is always kept and stamped with startedAt; an empty answer adds no
        // assistant message, and empty thinking is stored as null.
        val added = listOfNotNull(
            Message(role = "user", text = user, createdAt = startedAt),
            answer.ifEmpty { null }?.let { Message(role = "assistant", text = it, thinking = thinking.ifEmpty { null }, createdAt = now) },
        )
        all = all.toMutableList().also {
            it[idx] = it[idx].copy(
                updatedAt = now,
                messages = it[idx].messages + added,
            )
        }.sortedByDescending { it.updatedAt }.take(LIMIT)
        save()
    }

    @Synchronized
    fun delete(id: String) {
        all = all.filterNot { it.id == id }
        save()
    }

    private fun save() {
        file.parentFile?.mkdirs()
        // The JSON is written to a .tmp file beside the target first, so the old file stays whole
        // until renameTo replaces it.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(Http.json.encodeToString(serializer, all))
        tmp.renameTo(file)
    }

    @Serializable
    data class Stored(
        val id: String,
        val botId: String,
        val title: String,
        val updatedAt: Long,
        val messages: List<Message>,
    )

    @Serializable
    data class Message(
        val role: String, // "user" | "assistant"
        val text: String,
        val thinking: String? = null,
        val createdAt: Long,
    )

    private companion object {
        const val LIMIT = 200
    }
}
