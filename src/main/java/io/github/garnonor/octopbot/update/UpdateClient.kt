package io.github.garnonor.octopbot.update

import io.github.garnonor.octopbot.net.await
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches the update manifest from [manifestUrl] and downloads APKs. The manifest's detached
 * Ed25519 signature lies next to it, at "<manifest url>.sig" (Base64 of the 64 signature bytes),
 * and is checked against [publicKey] when [requireSignature] is set.
 */
class UpdateClient(
    private val http: OkHttpClient,
    private val manifestUrl: String,
    private val publicKey: String,
    private val requireSignature: Boolean,
) {
    /** @throws UpdateException on a failed request or a bad signature; ManifestException on a bad manifest. */
    suspend fun fetchManifest(): UpdateManifest {
        val body = get(manifestUrl).use { it.body.bytes() }
        if (requireSignature) {
            val signature = get("$manifestUrl.sig").use { it.body.string() }
            if (!ManifestSignature.verify(body, signature, publicKey)) {
                throw UpdateException(integrity = true, "manifest signature does not verify")
            }
        }
        // The signature covers the exact bytes that are parsed.
        return ManifestParser.parse(body.decodeToString())
    }

    /**
     * Downloads the offer's APK into [target], reporting 0..100 to [progress], and checks its
     * SHA-256 and size. A file that does not match is deleted.
     */
    suspend fun download(offer: UpdateOffer, target: File, progress: (Int) -> Unit): File {
        val response = get(offer.url)
        val digest = MessageDigest.getInstance("SHA-256")
        var read = 0L
        withContext(Dispatchers.IO) {
            target.parentFile?.mkdirs()
            response.use {
                val total = offer.size ?: it.body.contentLength()
                var shown = -1
                it.body.byteStream().use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            read += n
                            // A size that is not known shows 0 until the file is complete.
                            val percent = if (total > 0) (read * 100 / total).toInt().coerceIn(0, 100) else 0
                            if (percent != shown) {
                                shown = percent
                                progress(percent)
                            }
                        }
                    }
                }
            }
        }
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        if (sha256 != offer.sha256 || (offer.size != null && read != offer.size)) {
            target.delete()
            throw UpdateException(integrity = true, "download does not match the manifest")
        }
        return target
    }

    /** A successful response to a GET of [url]; any other status throws. */
    private suspend fun get(url: String): Response {
        val response = http.newCall(Request.Builder().url(url).build()).await()
        if (!response.isSuccessful) {
            response.close()
            throw UpdateException(integrity = false, "HTTP ${response.code} for $url")
        }
        return response
    }
}
