package io.github.garnonor.octopbot.app

/**
 * A message the user sent in the group discussion, kept locally under its request id.
 * `failed` marks a send that did not go through.
 */
data class GroupPost(
    val requestId: String,
    val text: String,
    val mentionIds: List<String>,
    val createdAt: Long,
    val failed: Boolean = false,
) {
    /** Local identity derived from the request id. */
    val id: String
        get() = "local-$requestId"
}
