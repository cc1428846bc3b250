package io.github.garnonor.octopbot.net

/** Where model keys live and how one of them is put to use. */
interface ModelKeyStore {
    /** Where this seam stores keys. */
    val place: KeyPlace

    /** Whether this seam stores keys on the phone. */
    val onPhone: Boolean get() = place == KeyPlace.Phone

    suspend fun list(): OwnKeyList

    suspend fun vendors(): VendorCatalog

    /** Stores a key. */
    @Throws(ApiException::class, ModelSourceException::class)
    suspend fun add(key: NewOwnKey): OwnKey

    /**
     * Unlike add, declares no checked exceptions for Java callers.
     */
    suspend fun remove(id: String)

    /** Uses [model] of the key [id]. */
    suspend fun use(id: String, model: String): OwnKeyList
}
