package io.github.garnonor.octopbot.store

/** Rules for the chat-list previews kept in [AppStore.previews]. */
object Previews {
    /**
     * A finished reply becomes its bot's preview; it is unread unless its chat is on screen.
     */
    fun replyFinished(
        previews: Map<String, BotPreview>,
        botId: String,
        text: String,
        at: Long,
        onScreen: Boolean,
    ): Map<String, BotPreview> = previews + (botId to BotPreview(text, at, unread = !onScreen))
}
