package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.device.DeviceToolbox
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ChatMessage
import io.github.garnonor.octopbot.model.ImageAttachment
import io.github.garnonor.octopbot.model.StreamEvent
import kotlinx.coroutines.channels.ProducerScope

private suspend fun ProducerScope<StreamEvent>.sendMessage(
    chat: PhoneChat,
    conversation: String?,
    bot: BotProfile,
    text: String,
    device: DeviceToolbox,
    images: List<ImageAttachment>,
    history: List<ChatMessage>,
    model: String,
) {
    val session = conversation ?: chat.newSessionId()
    val startedAt = System.currentTimeMillis()
    // Only a new session is announced, so the client gets its id from the Conversation event
    // before any turn output.
    if (conversation == null) {
        chat.started(session, bot, text)
        send(StreamEvent.Conversation(session))
    }

    val endpoint = chat.endpoint()
    // The same offered list feeds the request body and localNames, so both agree.
    val offered = device.offered()
    val body = LynxceProtocol.chatBody(
        text = text,
        images = images.map { it.jpeg },
        bot = bot,
        history = history,
        session = session,
        model = model,
        clientTools = offered,
    )
    // An endpoint's own model overrides the requested model.
    val turn = PhoneChat.Turn(
        conversation = session,
        userText = text,
        startedAt = startedAt,
        model = endpoint?.model ?: model,
        endpoint = endpoint,
        first = body,
        device = device,
        localNames = offered.map { it.name }.toSet(),
    )
    chat.drive(this, turn)
}
