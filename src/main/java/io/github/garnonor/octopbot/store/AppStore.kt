package io.github.garnonor.octopbot.store

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.Look
import io.github.garnonor.octopbot.net.Http
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * The app's persistent state: the LynxCE grant, the server session, the session → bot
 * index, the directory snapshot, the locally added bot personas and the look overrides
 * of the bundled ones, the chat previews, and the settings the user has chosen.
 *
 * The grant, the server session and the preview cache are sealed with [box] before they
 * reach the DataStore file; the rest is stored in the clear.
 */
class AppStore(context: Context, internal val box: SecretBox = SecretBox()) {

    /**
     * Using the application context keeps the store from holding onto a shorter-lived context.
     */
    private val store = context.applicationContext.dataStore

    /** The user's settings, with defaults for anything not yet set. */
    val settings: Flow<UserSettings> = store.data.map { prefs ->
        UserSettings(
            readAloud = prefs[Keys.readAloud] ?: false,
            notifications = prefs[Keys.notifications] ?: true,
            model = prefs[Keys.model].takeUnless { it.isNullOrBlank() },
            appearance = prefs[Keys.appearance]?.let {
                // An unknown stored name falls back to the default instead of throwing. A throw
                // here would end the whole settings flow.
                runCatching { Appearance.valueOf(it) }.getOrNull()
            } ?: Appearance.System,
            textSize = prefs[Keys.textSize]?.let {
                // An unknown name falls back to Standard, for the same reason as above.
                runCatching { TextSize.valueOf(it) }.getOrNull()
            } ?: TextSize.Standard,
            haptics = prefs[Keys.haptics] ?: true,
            expandReasoning = prefs[Keys.expandReasoning] ?: false,
            speechRate = prefs[Keys.speechRate]?.let {
                // An unknown name falls back to Normal, for the same reason as above.
                runCatching { SpeechRate.valueOf(it) }.getOrNull()
            } ?: SpeechRate.Normal,
            receiveBeta = prefs[Keys.receiveBeta] ?: false,
            deviceHealth = prefs[Keys.deviceHealth] ?: false,
            deviceCalendar = prefs[Keys.deviceCalendar] ?: false,
        )
    }

    /** The version code whose update prompt was dismissed. */
    val dismissedUpdate: Flow<Int?> = store.data.map { it[Keys.dismissedUpdate] }

    /** Serializer for the session → bot index. */
    internal val stringMap: KSerializer<Map<String, String>> =
        MapSerializer(String.serializer(), String.serializer())

    private val lookMap: KSerializer<Map<String, Look>> =
        MapSerializer(String.serializer(), Look.serializer())

    private val botList: KSerializer<List<BotProfile>> =
        ListSerializer(BotProfile.serializer())

    /** Serializer for the per-persona last-message cache shown in the chat list. */
    internal val previewMap: KSerializer<Map<String, BotPreview>> =
        MapSerializer(String.serializer(), BotPreview.serializer())

    /** The last-message preview cache; empty when nothing is stored or it can't be read. */
    val previews: Flow<Map<String, BotPreview>> =
        store.data.map { prefs ->
            val raw = prefs[Keys.previews]?.let { box.open(it) }
            // A cache that fails to decode reads as empty rather than failing the flow.
            runCatching {
                raw?.let { Http.json.decodeFromString(previewMap, it) }
            }.getOrNull().orEmpty()
        }

    /** Applies [change] to the preview cache in a single DataStore edit. */
    suspend fun updatePreviews(change: (Map<String, BotPreview>) -> Map<String, BotPreview>) =
        store.edit { prefs ->
            val current = prefs[Keys.previews]?.let { box.open(it) }
                ?.let { runCatching { Http.json.decodeFromString(previewMap, it) }.getOrNull() }
                .orEmpty()
            // The read, the change and the write happen inside one edit, so two concurrent updates
            // can't overwrite each other's entries. A cache that won't decode is passed to change
            // as empty and then replaced.
            prefs[Keys.previews] =
                box.seal(Http.json.encodeToString(previewMap, change(current)))
        }

    /**
     * Unlike the clear-text readers, a stored grant that doesn't decode is not caught here and
     * throws to the caller.
     */
    suspend fun lynxceGrant(): LynxceGrant? = sealed(Keys.lynxce)?.let {
        Http.json.decodeFromString<LynxceGrant>(it)
    }

    /**
     * Passing null removes the key; any other grant is encoded and then sealed.
     */
    suspend fun setLynxceGrant(grant: LynxceGrant?) = seal(
        Keys.lynxce,
        grant?.let { Http.json.encodeToString(grant) },
    )

    /**
     * A session that doesn't decode throws to the caller, the same as the grant.
     */
    suspend fun serverSession(): ServerSession? = sealed(Keys.server)?.let {
        Http.json.decodeFromString<ServerSession>(it)
    }

    /**
     * Passing null removes the stored session.
     */
    suspend fun setServerSession(session: ServerSession?) = seal(
        Keys.server,
        session?.let { Http.json.encodeToString(it) },
    )

    /**
     * A missing or unreadable index reads as an empty map.
     */
    suspend fun sessionBots(): Map<String, String> =
        decode(Keys.sessionBots, stringMap) ?: emptyMap()

    suspend fun updateSessionBots(change: (MutableMap<String, String>) -> Unit) =
        store.edit { prefs ->
            val current = prefs[Keys.sessionBots]
                ?.let { runCatching { Http.json.decodeFromString(stringMap, it) }.getOrNull() }
                ?.toMutableMap() ?: mutableMapOf()
            // This mutates the stored index under the edit's lock. An unreadable index starts from
            // an empty map and is overwritten by whatever change leaves.
            change(current)
            prefs[Keys.sessionBots] = Http.json.encodeToString(stringMap, current)
        }

    suspend fun customBots(): List<BotProfile> =
        decode(Keys.customBots, botList) ?: emptyList()

    /**
     * The whole list is replaced in one write; nothing is merged with what is stored.
     */
    suspend fun setCustomBots(bots: List<BotProfile>) =
        store.edit { it[Keys.customBots] = Http.json.encodeToString(botList, bots) }

    /** Look overrides for the bundled bots. */
    suspend fun lookOverrides(): Map<String, Look> =
        decode(Keys.lookOverrides, lookMap) ?: emptyMap()

    /**
     * The whole map is replaced, so overrides left out of looks are dropped.
     */
    suspend fun setLookOverrides(looks: Map<String, Look>) =
        store.edit { it[Keys.lookOverrides] = Http.json.encodeToString(lookMap, looks) }

    suspend fun setReadAloud(value: Boolean) = store.edit { it[Keys.readAloud] = value }

    suspend fun setNotifications(value: Boolean) = store.edit { it[Keys.notifications] = value }

    suspend fun setAppearance(value: Appearance) =
        store.edit { it[Keys.appearance] = value.name }

    suspend fun setTextSize(value: TextSize) =
        store.edit { it[Keys.textSize] = value.name }

    suspend fun setHaptics(value: Boolean) = store.edit { it[Keys.haptics] = value }

    suspend fun setExpandReasoning(value: Boolean) =
        store.edit { it[Keys.expandReasoning] = value }

    suspend fun setSpeechRate(value: SpeechRate) =
        store.edit { it[Keys.speechRate] = value.name }

    suspend fun setReceiveBeta(value: Boolean) = store.edit { it[Keys.receiveBeta] = value }

    suspend fun setDeviceHealth(value: Boolean) =
        store.edit { it[Keys.deviceHealth] = value }

    suspend fun setDeviceCalendar(value: Boolean) =
        store.edit { it[Keys.deviceCalendar] = value }

    /**
     * A blank model is stored as given but reads back as null in settings; null removes it.
     */
    suspend fun setModel(value: String?) =
        store.edit { if (value == null) it.remove(Keys.model) else it[Keys.model] = value }

    /** The bot last opened, kept in the clear. */
    suspend fun lastBot(): String? = store.data.first()[Keys.lastBot]

    suspend fun setLastBot(id: String) = store.edit { it[Keys.lastBot] = id }

    /** A snapshot of the server's bot directory from the last browse, kept in the clear. */
    suspend fun directory(): DirectoryCache? = decode(Keys.directory, DirectoryCache.serializer())

    /**
     * Passing null removes the snapshot instead of storing an empty one.
     */
    suspend fun setDirectory(cache: DirectoryCache?) = store.edit {
        if (cache == null) it.remove(Keys.directory)
        else it[Keys.directory] = Http.json.encodeToString(DirectoryCache.serializer(), cache)
    }

    /** The last server address that worked, kept in the clear. */
    suspend fun lastServer(): String? = store.data.first()[Keys.lastServer]

    suspend fun setLastServer(address: String) = store.edit { it[Keys.lastServer] = address }

    /** A random identifier minted once on first use and kept for the life of the install. */
    suspend fun installId(): String {
        // Once an id exists, this fast path returns it without taking the edit lock.
        store.data.first()[Keys.installId]?.let { return it }
        // Check under the store's own lock (in the edit) so two concurrent first calls
        // agree on one id instead of each minting and writing their own.
        var result = ""
        // Inside the edit, an id written by a concurrent caller is reused rather than replaced.
        store.edit {
            result = it[Keys.installId]
                ?: java.util.UUID.randomUUID().toString().also { fresh -> it[Keys.installId] = fresh }
        }
        return result
    }

    /** When the updater last looked for a release. */
    suspend fun lastUpdateCheck(): Long? = store.data.first()[Keys.lastUpdateCheck]

    suspend fun setLastUpdateCheck(at: Long) = store.edit { it[Keys.lastUpdateCheck] = at }

    suspend fun setDismissedUpdate(versionCode: Int) =
        store.edit { it[Keys.dismissedUpdate] = versionCode }

    /**
     * When each wallet was last warned about a low balance, keyed by wallet address.
     * Kept in plain SharedPreferences rather than the DataStore.
     */
    private val walletPreferences =
        context.applicationContext.getSharedPreferences("wallet_warnings", Context.MODE_PRIVATE)

    /** Wallet → when it was last warned. Seeded from disk, then kept in step by
     *  [dismissLowBalance]. */
    val lowBalanceDismissed = MutableStateFlow<Map<String, Long>>(
        walletPreferences.all.mapNotNull { (k, v) -> (v as? Long)?.let { k to it } }.toMap(),
    )

    /** Record that [wallet] was warned at [at], and mirror it into [lowBalanceDismissed]. */
    fun dismissLowBalance(wallet: String, at: Long = System.currentTimeMillis()) {
        // apply() writes to disk asynchronously. The flow below is updated at once, whether or not
        // the write has landed.
        walletPreferences.edit().putLong(wallet, at).apply()
        // Adding the pair replaces any earlier time for the same wallet. Assigning a new map is
        // what makes collectors see the change.
        lowBalanceDismissed.value = lowBalanceDismissed.value + (wallet to at)
    }

    /**
     * Settings, the install id, the update bookkeeping and the wallet warnings all survive this.
     */
    suspend fun clearAccount() {
        store.edit {
            it.remove(Keys.lynxce)
            it.remove(Keys.server)
            it.remove(Keys.sessionBots)
            it.remove(Keys.customBots)
            it.remove(Keys.lookOverrides)
            it.remove(Keys.previews)
            it.remove(Keys.lastBot)
            it.remove(Keys.lastServer)
            it.remove(Keys.directory)
        }
        // clearCaches repeats two of the removals above as a separate edit. Removing a missing key
        // has no effect.
        clearCaches()
    }

    /** Drop the per-persona preview cache. */
    suspend fun clearPreviews() = store.edit { it.remove(Keys.previews) }

    /** Drop the connection caches — the last-server hint and the directory snapshot. */
    suspend fun clearCaches() = store.edit {
        it.remove(Keys.lastServer)
        it.remove(Keys.directory)
    }

    /**
     * This returns the opened plaintext, or null when the key is absent.
     */
    private suspend fun sealed(key: Preferences.Key<String>): String? =
        store.data.first()[key]?.let { box.open(it) }

    /**
     * Passing null deletes the key; any other value is sealed before it is written.
     */
    private suspend fun seal(key: Preferences.Key<String>, plain: String?) = store.edit {
        if (plain == null) it.remove(key) else it[key] = box.seal(plain)
    }

    /** Reads [key] in the clear and decodes it; null when missing or unreadable. */
    private suspend fun <T> decode(
        key: Preferences.Key<String>,
        serializer: KSerializer<T>,
    ): T? = store.data.first()[key]?.let { runCatching { Http.json.decodeFromString(serializer, it) }.getOrNull() }

    /**
     * These strings name the values already on disk. Renaming one leaves the old value unreadable,
     * and the setting falls back to its default.
     */
    internal object Keys {
        val lynxce = stringPreferencesKey("lynxce.grant")
        val server = stringPreferencesKey("server.session")
        val sessionBots = stringPreferencesKey("lynxce.sessionBots")
        val customBots = stringPreferencesKey("localBots.custom")
        val lookOverrides = stringPreferencesKey("localBots.looks")
        val readAloud = booleanPreferencesKey("settings.readAloud")
        val notifications = booleanPreferencesKey("settings.notifications")
        val model = stringPreferencesKey("settings.model")
        val lastBot = stringPreferencesKey("chat.lastBot")
        val previews = stringPreferencesKey("chat.previews")
        val lastServer = stringPreferencesKey("server.lastAddress")
        val appearance = stringPreferencesKey("settings.appearance")
        val directory = stringPreferencesKey("directory.cache")
        val textSize = stringPreferencesKey("settings.textSize")
        val haptics = booleanPreferencesKey("settings.haptics")
        val expandReasoning = booleanPreferencesKey("settings.expandReasoning")
        val speechRate = stringPreferencesKey("settings.speechRate")
        val receiveBeta = booleanPreferencesKey("settings.receiveBeta")
        val deviceHealth = booleanPreferencesKey("settings.device.health")
        val deviceCalendar = booleanPreferencesKey("settings.device.calendar")
        val installId = stringPreferencesKey("update.installId")
        val lastUpdateCheck = longPreferencesKey("update.lastCheck")
        val dismissedUpdate = intPreferencesKey("update.dismissedVersionCode")
    }
}
