package io.github.garnonor.octopbot.ui.chat

import io.github.garnonor.octopbot.app.BalanceState
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.net.CreditScenario

/** Callbacks and state for the actions on a message bubble. */
class MessageActions(
        val copy: (String) -> Unit,
        val readAloud: (ChatMessage) -> Unit,
        val stopReading: () -> Unit,
        val share: (String) -> Unit,
        val edit: (String) -> Unit,
        val openImage: (String) -> Unit,
        val retry: (() -> Unit)?,
        val speaking: Boolean,
        /** File and preview callbacks. */
        val files: AttachmentActions? = null,
        val recharge: ((CreditScenario) -> Unit)? = null,
        val balance: BalanceState? = null,
        val recharging: Boolean = false,
)
