package io.github.garnonor.octopbot.ui.chat

/** Card interactions, bundled. */
class HitlCardActions(
    val onSend: () -> Unit,
    val onYouDecide: () -> Unit,
    val onClose: () -> Unit,
    val onApprove: () -> Unit,
    val onReject: () -> Unit,
)
