package io.github.garnonor.octopbot.net

import android.content.Context
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/**
 * Live star counts, read straight from GitHub's public API, with a hardcoded fallback for every
 * repo ([cached]).
 */
object GitHubStars {
    /** The project's own repo. */
    val bot: Repo = Repo("Octop Bot", "example-user/octop-bot", fallback = 6)

    /** Octop itself. */
    val octop: Repo = Repo("Octop", "TencentCloud/Octop", fallback = 12400)

    data class Repo(val name: String, val path: String, val fallback: Int) {
        val url get() = "https://github.com/$path"
    }

    private const val cacheName = "github_stars"
    /**
     * 6 h = 21,600,000 ms.
     */
    private const val cacheTtlMs = 6 * 60 * 60 * 1000L

    /** The shared client, limited to five seconds per call. */
    private val client by lazy {
        // newBuilder keeps the shared client's connection pool and settings and only adds the
        // timeout.
        Http.client.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()
    }

    /** Compact the way stars are quoted — `6` · `12.4k`. */
    fun format(n: Int): String = when {
        // For example, 1,500 → "1.50" → "1.5k" and 12,400 → "12.4" → "12.4k". Rounding can carry
        // over: 9,999 → "10.00" → "10k".
        n < 1_000 -> n.toString()
        // 12.4k, then 128k: keep three significant figures either way.
        n < 10_000 -> trim("%.2f".format(Locale.US, n / 1_000.0))
        else -> trim("%.1f".format(Locale.US, n / 1_000.0))
    }

    /**
     * Both formats always contain a dot, so stripping zeros never reaches integer digits: "2.00" →
     * "2." → "2k", "128.0" → "128k".
     */
    private fun trim(s: String) = s.trimEnd('0').trimEnd('.') + "k"

    /**
     * The last count fetched for [repo], defaulting to the hardcoded figure — never to zero or to a
     * dash.
     */
    fun cached(context: Context, repo: Repo): Int =
        context.getSharedPreferences(cacheName, Context.MODE_PRIVATE).getInt(repo.path, repo.fallback)

    /**
     * Fetches the count for [repo] unless the cached one is younger than [cacheTtlMs], and stores
     * what was fetched. Null when the cache was still fresh or the request failed, so [cached] keeps
     * answering.
     */
    suspend fun refresh(context: Context, repo: Repo): Int? = withContext(Dispatchers.IO) {
        val cache = context.getSharedPreferences(cacheName, Context.MODE_PRIVATE)
        // With no stored timestamp this reads 0, so the first call always fetches.
        if (System.currentTimeMillis() - cache.getLong("${repo.path}.at", 0L) < cacheTtlMs) {
            return@withContext null
        }
        val request = Request.Builder()
            .url("https://api.github.com/repos/${repo.path}")
            .header("Accept", "application/vnd.github+json")
            .build()
        // A network error, a non-2xx status, bad JSON or a missing field all end as null here.
        val stars = runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val body = response.body.string()
                Http.json.parseToJsonElement(body)
                    .jsonObject["stargazers_count"]
                    ?.jsonPrimitive?.int
            }
        }.getOrNull()
        // The timestamp is written only on success, so after a failure the next call tries again
        // at once instead of waiting out the TTL.
        if (stars != null) {
            cache.edit()
                .putInt(repo.path, stars)
                .putLong("${repo.path}.at", System.currentTimeMillis())
                .apply()
        }
        stars
    }
}
