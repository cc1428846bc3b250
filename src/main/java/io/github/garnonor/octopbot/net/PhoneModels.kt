/*
 * Keeps bring-your-own model sources on the phone: vendor API keys sealed with SecretBox, open
 * local servers, and the current selection, all stored as JSON in SharedPreferences. Adding a key
 * or local server first queries its models endpoint, then appends the entry and writes it through
 * save(). save() and setSelection() both rewrite prefs and refresh the ownKeys flow, so mutations
 * should go through them. endpoint() resolves the selection into a base URL, an opened secret and
 * a model, or null when nothing usable is selected.
 */
package io.github.garnonor.octopbot.net

import android.content.Context
import android.content.SharedPreferences
import io.github.garnonor.octopbot.store.SecretBox
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// Bring-your-own-model brain, on-device edition: the keys live encrypted in
// the platform keystore and calls go straight to the vendor from the phone.
class PhoneModels(
    context: Context,
    private val box: SecretBox = SecretBox("octop.model-keys"),
) : ModelKeyStore {

    override val place = KeyPlace.Phone

    /** Persisted phone-only preference. */
    var phoneOnly: Boolean
        get() = prefs.getBoolean(PHONE_ONLY, false)
        set(value) = prefs.edit().putBoolean(PHONE_ONLY, value).apply()

    /**
     * Declared before the stored lists because their initializers call decode(), which reads
     * prefs.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("model-sources", Context.MODE_PRIVATE)

    // Vendor catalog shipped in the assets; empty when it can't be read.
    val bundled: List<KeyVendor> = runCatching {
        context.assets.open("own-key-vendors.json").bufferedReader().use {
            ModelSourcesProtocol.catalog(it.readText())
        }
    }.getOrDefault(emptyList())

    @Serializable
    private data class StoredKey(
        val id: String,
        val vendor: String,
        val name: String,
        @SerialName("base_url") val baseUrl: String,
        val hint: String,
        val models: List<KeyModel>,
        val sealed: String,
    )

    private val keyList = ListSerializer(StoredKey.serializer())
    private val localList = ListSerializer(LocalServer.serializer())

    /**
     * A missing or unparseable prefs entry decodes to null, so startup falls back to an empty list
     * or no selection.
     */
    private var stored = decode(KEYS, keyList) ?: emptyList()
    private val _local = MutableStateFlow(decode(LOCAL, localList) ?: emptyList())
    val local: StateFlow<List<LocalServer>> = _local

    private val _selection = MutableStateFlow(decode(SELECTION, PhoneSelection.serializer()))
    val selection: StateFlow<PhoneSelection?> = _selection

    /**
     * Must follow stored, since keys() maps it into the secret-free OwnKey form.
     */
    private val _keys = MutableStateFlow(keys())
    /** Display-safe keys — without the sealed secret. */
    val ownKeys: StateFlow<List<OwnKey>> = _keys

    val hasModel: Boolean get() = endpoint() != null

    override suspend fun vendors() = VendorCatalog(bundled, true)

    override suspend fun list() = snapshot()

    fun snapshot(): OwnKeyList {
        // A local-server selection is reported as no selected key, with null id and model.
        val sel = _selection.value?.takeIf { it.source == PhoneSelection.Source.Key }
        return OwnKeyList(keys(), sel?.id, sel?.model)
    }

    /**
     * Returns the selected model paired with a display label: the caller-supplied company name for
     * keys, or the server name for local ones. Returns null when the selected entry has since been
     * removed.
     */
    fun current(companyName: (OwnKey) -> String): Pair<String, String>? {
        val sel = _selection.value ?: return null
        return when (sel.source) {
            PhoneSelection.Source.Key -> keys().find { it.id == sel.id }
                ?.let { sel.model to companyName(it) }
            PhoneSelection.Source.Local -> _local.value.find { it.id == sel.id }
                ?.let { sel.model to it.name }
        }
    }

    /**
     * Custom keys report CUSTOM, catalog keys report their vendor's company, and an id missing
     * from the catalog is returned as is.
     */
    fun company(key: OwnKey): String =
        if (key.vendor == VendorCompany.CUSTOM) VendorCompany.CUSTOM
        else bundled.firstOrNull { it.id == key.vendor }?.vendor ?: key.vendor

    override suspend fun add(key: NewOwnKey): OwnKey {
        // The limit is checked before any network call, so a full list fails fast.
        if (stored.size >= MAX_KEYS) throw ModelSourceException(ModelSourceException.Reason.Limit)
        val secret = key.apiKey.trim()
        val vendor = if (key.vendor != VendorCompany.CUSTOM) {
            bundled.firstOrNull { it.id == key.vendor }
                ?: throw ModelSourceException(ModelSourceException.Reason.UnknownVendor)
        } else {
            val base = ModelSourcesProtocol.normalizedBase(key.baseUrl.orEmpty())
                ?: throw ModelSourceException(ModelSourceException.Reason.BadUrl)
            // The display name is the trimmed given name, else the URL's host, else the normalized
            // base string itself.
            KeyVendor(VendorCompany.CUSTOM, key.name?.trim().orEmpty().ifEmpty {
                base.toHttpUrlOrNull()?.host ?: base
            }, VendorCompany.CUSTOM, base)
        }
        // Runs before anything is stored, so a rejected key or vendor error throws and leaves the
        // list unchanged.
        val listed = listModels(vendor.baseUrl, secret)
        // A 404 or 405 from the listing yields an empty list, so the catalog's model list is used
        // instead.
        val models = listed.ifEmpty { vendor.models }
        stored = stored + StoredKey(
            id = UUID.randomUUID().toString(),
            vendor = vendor.id,
            name = vendor.name,
            baseUrl = vendor.baseUrl,
            hint = ModelSourcesProtocol.keyHint(secret),
            models = models,
            sealed = box.seal(secret),
        )
        save()
        // The new entry was appended last, so last() is the key just added.
        return keys().last()
    }

    override suspend fun remove(id: String) {
        stored = stored.filterNot { it.id == id }
        val sel = _selection.value
        // Clears a selection that pointed at the removed key, so endpoint() cannot resolve a
        // missing entry.
        if (sel?.source == PhoneSelection.Source.Key && sel.id == id) setSelection(null)
        save()
    }

    override suspend fun use(id: String, model: String): OwnKeyList {
        // An unknown id surfaces as a rejected ApiException with status 404.
        stored.find { it.id == id } ?: throw ApiException(ApiException.Kind.Rejected, 404)
        setSelection(PhoneSelection(PhoneSelection.Source.Key, id, model))
        return snapshot()
    }

    /**
     * A null selection makes endpoint() return null.
     */
    fun useLynxce() = setSelection(null)

    fun useLocal(id: String, model: String) =
        setSelection(PhoneSelection(PhoneSelection.Source.Local, id, model))

    suspend fun addLocal(address: String): LocalServer {
        val base = ModelSourcesProtocol.localBase(address)
            ?: throw ModelSourceException(ModelSourceException.Reason.BadUrl)
        val models = try {
            // Local servers get no Authorization header and an 8 second call timeout instead of
            // the 20 second default.
            listModels(base, null, 8)
        } catch (e: ApiException) {
            // Only network failures become Unreachable; other API errors propagate unchanged.
            if (e.kind == ApiException.Kind.Network)
                throw ModelSourceException(ModelSourceException.Reason.Unreachable)
            else throw e
        }
        if (models.isEmpty()) throw ModelSourceException(ModelSourceException.Reason.NoModels)
        val server = LocalServer(UUID.randomUUID().toString(),
            ModelSourcesProtocol.localName(base), base, models)
        // Re-adding the same base URL replaces the earlier entry, and the replacement gets a fresh
        // id.
        _local.value = _local.value.filterNot { it.baseUrl == base } + server
        save()
        return server
    }

    fun removeLocal(id: String) {
        _local.value = _local.value.filterNot { it.id == id }
        val sel = _selection.value
        if (sel?.source == PhoneSelection.Source.Local && sel.id == id) setSelection(null)
        save()
    }

    /** The selected model's endpoint — null when the model should live on Lynxce. */
    fun endpoint(): ModelEndpoint? {
        val sel = _selection.value ?: return null
        return when (sel.source) {
            PhoneSelection.Source.Key -> {
                // A deleted key or a secret SecretBox cannot open yields null, the same as having
                // no selection, so hasModel becomes false.
                val key = stored.find { it.id == sel.id } ?: return null
                ModelEndpoint(key.baseUrl, box.open(key.sealed) ?: return null, sel.model)
            }
            // Local servers run open — no key to seal, none sent.
            PhoneSelection.Source.Local -> {
                val server = _local.value.find { it.id == sel.id } ?: return null
                ModelEndpoint(server.baseUrl, null, sel.model)
            }
        }
    }

    // ---- internals ----

    private fun keys() = stored.map {
        OwnKey(it.id, it.vendor, it.name, it.baseUrl, it.hint, it.models)
    }

    /**
     * Updates the flow, persists the choice and refreshes ownKeys in one place.
     */
    private fun setSelection(next: PhoneSelection?) {
        _selection.value = next
        prefs.edit().apply {
            // Removing the pref on null makes decode() return null on the next start.
            if (next == null) remove(SELECTION) else putString(SELECTION, Http.json.encodeToString(PhoneSelection.serializer(), next))
        }.apply()
        _keys.value = keys()
    }

    private fun save() {
        prefs.edit()
            .putString(KEYS, Http.json.encodeToString(keyList, stored))
            .putString(LOCAL, Http.json.encodeToString(localList, _local.value))
            .apply()
        // apply() writes asynchronously, while the flow refresh is immediate for observers of
        // ownKeys.
        _keys.value = keys()
    }

    private fun <T> decode(key: String, ser: KSerializer<T>): T? =
        prefs.getString(key, null)?.let { runCatching { Http.json.decodeFromString(ser, it) }.getOrNull() }

    // Bearer header only when a key is given.
    private suspend fun listModels(base: String, apiKey: String?, timeoutSeconds: Long = 20): List<KeyModel> {
        // Builds a per-call client from the shared one so the call timeout covers the whole
        // request, including reading the body.
        val client = Http.client.newBuilder()
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
        val headers = if (apiKey != null) mapOf("Authorization" to "Bearer $apiKey") else emptyMap()
        val req = Http.request("${base.trimEnd('/')}/models", headers).get().build()
        // use closes the response on every branch, including the throwing ones.
        client.newCall(req).await().use { resp ->
            val body = withContext(Dispatchers.IO) { resp.body.string() }
            when {
                // 2xx parses the list, 401 or 403 means the key was refused, and 404 or 405 is
                // treated as a server with no model listing.
                resp.code in 200..299 -> return ModelSourcesProtocol.models(body)
                resp.code == 401 || resp.code == 403 ->
                    throw ModelSourceException(ModelSourceException.Reason.InvalidKey, resp.code)
                resp.code == 404 || resp.code == 405 -> return emptyList()
                else -> throw ModelSourceException(ModelSourceException.Reason.Vendor, resp.code)
            }
        }
    }

    private companion object {
        const val KEYS = "keys"
        const val LOCAL = "local"
        const val SELECTION = "selection"
        const val PHONE_ONLY = "phone_only"
        /**
         * The cap that add() enforces on stored keys; local servers are not counted.
         */
        const val MAX_KEYS = 20
    }
}
