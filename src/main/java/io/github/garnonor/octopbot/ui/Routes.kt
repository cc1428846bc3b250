package io.github.garnonor.octopbot.ui

// Route strings used by the navigation graph and by `navigate` calls.
internal object Routes {
    const val SETTINGS = "settings"

    const val CREDITS = "settings/credits"

    const val MODELS = "settings/model"

    const val SERVER = "server"

    const val HOME = "home"

    /**
     * The bot query argument is optional; editor() below omits it when there is no bot.
     */
    const val EDITOR = "editor?bot={bot}"

    const val MODEL_SETUP = "models/setup"

    const val ONBOARDING = "onboarding"

    const val CHAT = "chat/{bot}"

    const val VOICE = "voice/{bot}"

    const val ACTIVITY = "activity/{bot}"

    const val GROUP = "group/{group}"

    /**
     * e.g. editor(null) = "editor", editor("a") = "editor?bot=a".
     */
    fun editor(bot: String?) = if (bot == null) "editor" else "editor?bot=$bot"

    fun chat(bot: String) = "chat/$bot"

    fun voice(bot: String) = "voice/$bot"

    fun activity(bot: String) = "activity/$bot"

    fun group(group: String) = "group/$group"
}
