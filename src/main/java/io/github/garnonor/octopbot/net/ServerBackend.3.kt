package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.store.ServerSession
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

class ServerBackend internal constructor(
    @Volatile private var session: ServerSession,
    private val client: OkHttpClient,
) : ChatBackend, CreditAccount {

    /** Size of a server file from a HEAD request; null when unknown or when the request fails. */
    suspend fun fileSize(uri: String): Long? = try {
        val request = Http.request(session.baseUrl + uri).head().build()
        // A non-2xx status or a missing Content-Length also gives null, so callers can't tell an
        // unknown size from a failed request.
        client.newCall(request).await().use { response ->
            if (response.isSuccessful) response.header("Content-Length")?.toLongOrNull() else null
        }
    } catch (e: Throwable) {
        // Any failure, whether network, timeout or a non-numeric header, yields null instead of
        // propagating.
        null
    }

    suspend fun downloadFile(uri: String, target: File) {
        val request: Request
        val http: OkHttpClient
        if (isCloud() && ServerProtocol.isWorkspaceDownload(uri)) {
            // Cloud workspace files come from a separate download link,
            // fetched with the shared client instead of this backend's one.
            val link = downloadLink(uri)
            request = Http.request(link).header("Accept", "*/*").build()
            http = Http.client.withReadTimeout(300)
        } else {
            request = Http.request(session.baseUrl + uri).header("Accept", "*/*")
                .build()
            http = client.withReadTimeout(300)
        }
        http.newCall(request).await().use { response ->
            if (!response.isSuccessful) {
                // Reading the error body blocks, so it runs on the IO dispatcher before the status
                // code and message become an ApiException.
                val message = Http.errorMessage(
                    withContext(Dispatchers.IO) { response.body?.string().orEmpty() }
                )
                throw ApiException.from(response.code, message)
            }
            // The copy blocks too. With a null body nothing is written and target is left as it
            // was; otherwise target is overwritten.
            withContext(Dispatchers.IO) {
                response.body?.byteStream()?.use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
            }
        }
    }

    // --- Wire: bots ---------------------------------------------------------

    suspend fun upcoming(botId: String): List<BotActivity.UpcomingJob> {
        val value = json("GET", "/api/octop-bot/bots/${segment(botId)}/upcoming")
        return BotActivity.upcoming(value)
    }

    suspend fun library(botId: String): List<BotActivity.LibraryFile> {
        val value = json("GET", "/api/octop-bot/bots/${segment(botId)}/library")
        return BotActivity.library(value)
    }

    suspend fun setCronEnabled(botId: String, jobId: String, enabled: Boolean) {
        json(
            "PATCH",
            "/api/agents/${segment(botId)}/cron/${segment(jobId)}",
            body = Http.body(buildJsonObject { put("enabled", enabled) }),
        )
    }

}
