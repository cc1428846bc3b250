/*
 * Merges a fixed set of built-in bot profiles, rebuilt from localized string resources on each
 * call, with user-made bots read from AppStore. A built-in is never written to the custom list:
 * saving one stores only its look in a map keyed by id, and all() lays that look over the freshly
 * built profile. Custom bots are saved as a list, replaced in place by id or appended, and stamped
 * isLocal. Reads and writes go straight through the store's suspend calls, with nothing cached
 * here.
 */
package io.github.garnonor.octopbot.store

import android.content.Context
import android.content.res.Resources
import androidx.datastore.preferences.core.Preferences
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppLocale
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.Look

/**
 * Built-in bots plus user-made custom bots kept in [AppStore]. For built-ins only
 * the look is persisted, as overrides in `lookOverrides`.
 */
class LocalBots(
    private val context: Context,
    private val store: AppStore,
) {
    /**
     * Resolved again on every access, so built-in strings follow the current AppLocale without
     * rebuilding this class.
     */
    private val resources: Resources
        get() = AppLocale.resources(context)

    suspend fun all(): List<BotProfile> {
        val overrides = store.lookOverrides()
        val builtIns = builtIns().map { bot ->
            val look = overrides[bot.id]
            if (look != null) bot.copy(look = look) else bot
        }
        // Built-ins come first, in builtIns() order, followed by custom bots in their stored
        // order.
        return builtIns + store.customBots()
    }

    suspend fun save(bot: BotProfile) {
        // The id alone picks the branch, so a bot carrying a built-in id only ever updates that
        // id's look override.
        if (builtIns().any { it.id == bot.id }) {
            // The whole map is copied, changed and written back, so overrides for the other
            // built-ins are kept.
            val overrides = store.lookOverrides().toMutableMap()
            overrides[bot.id] = bot.look
            store.setLookOverrides(overrides)
            return
        }
        val custom = store.customBots().toMutableList()
        val savedBot = bot.copy(isLocal = true)
        // With stored customs [a, b], saving b replaces index 1 and keeps its position; saving c
        // appends it, giving [a, b, c].
        val index = custom.indexOfFirst { it.id == bot.id }
        if (index >= 0) {
            custom[index] = savedBot
        } else {
            custom += savedBot
        }
        store.setCustomBots(custom)
    }

    /**
     * Only the custom list is filtered: a built-in id leaves it unchanged and keeps any look
     * override.
     */
    suspend fun delete(id: String): Preferences =
        store.setCustomBots(store.customBots().filterNot { it.id == id })

    /**
     * Builds new profiles and reads strings in the current locale on each call; only Chief has a
     * fixed name and isChief set.
     */
    fun builtIns(): List<BotProfile> = listOf(
        BotProfile(
            id = CHIEF_ID,
            name = "Chief",
            subtitle = resources.getString(R.string.bot_chief_subtitle),
            look = Look.chief,
            isChief = true,
            systemPrompt = resources.getString(R.string.bot_chief_prompt),
        ),
        role(
            id = "researcher",
            shape = "acorn",
            color = "green",
            name = R.string.bot_researcher_name,
            subtitle = R.string.bot_researcher_subtitle,
            prompt = R.string.bot_researcher_prompt,
        ),
        role(
            id = "engineer",
            shape = "beacon",
            color = "cobalt",
            name = R.string.bot_engineer_name,
            subtitle = R.string.bot_engineer_subtitle,
            prompt = R.string.bot_engineer_prompt,
        ),
        role(
            id = "translator",
            shape = "wave",
            color = "sky",
            name = R.string.bot_translator_name,
            subtitle = R.string.bot_translator_subtitle,
            prompt = R.string.bot_translator_prompt,
        ),
        role(
            id = "writer",
            shape = "cushion",
            color = "violet",
            name = R.string.bot_writer_name,
            subtitle = R.string.bot_writer_subtitle,
            prompt = R.string.bot_writer_prompt,
        ),
        role(
            id = "companion",
            shape = "bunny",
            color = "tangerine",
            name = R.string.bot_companion_name,
            subtitle = R.string.bot_companion_subtitle,
            prompt = R.string.bot_companion_prompt,
        ),
    )

    /**
     * Only id, the three localized strings and a Look made from shape and color are set; other
     * BotProfile fields keep their defaults.
     */
    private fun role(
        id: String,
        shape: String,
        color: String,
        name: Int,
        subtitle: Int,
        prompt: Int,
    ) = BotProfile(
        id = id,
        name = resources.getString(name),
        subtitle = resources.getString(subtitle),
        look = Look(shape, color),
        systemPrompt = resources.getString(prompt),
    )

    companion object {
        // Chief's id, also its key in the look override map.
        const val CHIEF_ID = "chief"
    }
}
