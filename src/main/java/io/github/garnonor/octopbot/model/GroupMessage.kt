package io.github.garnonor.octopbot.model

/**
 * 群聊消息，值语义，agent 身份按 id 回查。
 */
data class GroupMessage(
    val id: String,
    val role: String,
    /** 发言 agent id，可为 null */
    val agentId: String?,
    val text: String,
    val createdAt: Long,
    /** 关联派单 request id */
    val requestId: String? = null,
)
