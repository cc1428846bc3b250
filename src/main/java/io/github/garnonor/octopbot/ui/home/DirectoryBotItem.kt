package io.github.garnonor.octopbot.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.github.garnonor.octopbot.model.BotProfile

/**
 * Builds one bot row for the given index. The delete action only stores the bot in deleting and
 * removes nothing itself.
 */
private class DirectoryBotItem(
    private val items: List<BotProfile>,
    private val state: DirectoryState,
    private val onOpenBot: (String) -> Unit,
    private val onEditBot: (String) -> Unit,
    private val onVoice: (String) -> Unit,
    private val onRetryBot: (BotProfile) -> Unit,
    private val deleting: MutableState<BotProfile?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws.
        val bot = items[index]
        val preview = state.previews[bot.id]
        // Whether this bot shows as replying depends only on its id being in state.replying.
        val replying = bot.id in state.replying
        BotRow(
            bot,
            preview,
            replying,
            { onOpenBot(bot.id) },
            { onEditBot(bot.id) },
            { onVoice(bot.id) },
            // 只有本地 bot 提供删除入口，点击后记下待删除的 bot
            if (bot.isLocal) {
                { deleting.value = bot }
            } else {
                null
            },
            { onRetryBot(bot) },
        )
    }
}
