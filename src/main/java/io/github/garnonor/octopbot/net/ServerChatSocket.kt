package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.device.DeviceToolbox
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.ImageAttachment
import io.github.garnonor.octopbot.model.StreamEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal suspend fun ServerBackend.sendStream(
    scope: ProducerScope<StreamEvent>,
    conversation: String?,
    device: DeviceToolbox,
    images: List<ImageAttachment>,
    text: String,
    bot: BotProfile,
    model: String?,
) {
    // Without a conversation a new thread is created and announced.
    val threadId = conversation ?: run {
        val created = json("POST", agent(bot) + "/threads").asObject()?.str("thread_id")
            ?: throw ApiException.badResponse()
        scope.send(StreamEvent.Conversation(created))
        created
    }

    val tools = device.offered().map { it.name }
    val content: JsonElement = if (images.isEmpty()) {
        JsonPrimitive(text)
    } else {
        // Images are uploaded one by one in list order, before the socket opens.
        val uploaded = images.mapIndexed { i, a -> upload(a, i, bot) }
        ServerProtocol.imageContent(text, uploaded)
    }

    // Incoming frames are queued without limit until they are read below.
    val frames = Channel<String>(Channel.UNLIMITED)
    // The session token goes in the query string, and the scheme is switched to its WebSocket
    // form: https becomes wss and http becomes ws.
    val url = url("${agent(bot)}/chat/ws", mapOf("token" to session.token))
        .replaceFirst("https://", "wss://")
        .replaceFirst("http://", "ws://")
    val socket: WebSocket = Http.client.newWebSocket(
        Http.request(url).build(),
        SendSocketListener(frames),
    )
    sockets[threadId] = socket
    val keepAlive = scope.launch { pingUntilCancelled(socket) }
    try {
        socket.send(ServerProtocol.userTurn(threadId, text, content, model, tools).toString())

        val mapper = ServerProtocol.FrameMapper(toolLabels())
        // The loop also ends if the frames channel is closed.
        frameLoop@ for (raw in frames) {
            // Frames that are not JSON objects are skipped.
            val obj = Http.parse(raw).asObject() ?: continue
            when (val outcome = mapper.map(obj, threadId)) {
                ServerProtocol.FrameMapper.Outcome.Finished -> break@frameLoop
                is ServerProtocol.FrameMapper.Outcome.Events -> {
                    for (event in outcome.events) scope.send(event)
                }
            }
        }
    } finally {
        keepAlive.cancel()
        sockets.remove(threadId)
        socket.close(1000, null)
    }
}

/**
 * Hands a chat socket's text frames to [frames]. A normal close ends the channel; any other close,
 * a failed handshake or a dropped connection closes it with the matching [ApiException].
 */
internal class SendSocketListener(private val frames: Channel<String>) : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        frames.trySend(text)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        frames.close(if (code == 1000) null else ServerProtocol.closeError(code, reason))
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        frames.close(if (code == 1000) null else ServerProtocol.closeError(code, reason))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Without a response the connection dropped; with one, the handshake was refused.
        frames.close(ServerProtocol.handshakeError(response?.code))
    }
}

/** Keeps a chat socket alive with a `ping` frame every [PING_SECONDS] until cancelled. */
internal suspend fun pingUntilCancelled(socket: WebSocket) {
    while (true) {
        delay(PING_SECONDS * 1000)
        socket.send(ServerProtocol.ping.toString())
    }
}

private const val PING_SECONDS = 20L
