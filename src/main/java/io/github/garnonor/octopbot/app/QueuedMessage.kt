package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.model.ImageAttachment
import java.util.UUID

/**
 * A message waiting to be sent. Each one keeps its own images.
 */
data class QueuedMessage(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val images: List<ImageAttachment> = emptyList(),
)
