package io.github.garnonor.octopbot.model

import java.util.UUID

/** One chat message. */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: MessageRole,
    val text: String,
    /** Chain-of-thought text for this message. */
    val thinking: String = "",
    /** Inline images for this message. */
    val images: List<String> = emptyList(),
    /** Tool-call timeline for this message. */
    val tools: List<ToolStep> = emptyList(),
    /** File attachments for this message. */
    val attachments: List<FileAttachment> = emptyList(),
    val status: MessageStatus = MessageStatus.Done,
    val createdAt: Long = System.currentTimeMillis(),
)
