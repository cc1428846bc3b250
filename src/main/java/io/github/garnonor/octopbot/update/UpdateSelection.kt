package io.github.garnonor.octopbot.update

import java.net.URI
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * Pure, testable logic: rollout buckets, channel selection, download URL checks and the check
 * interval.
 * Bucketing: the first 4 bytes of SHA-256(installId + ":" + version), modulo 100.
 */
object UpdateSelection {
    private const val CHECK_INTERVAL_MS = 86_400_000L // 24h
    const val RELEASE_HOST = "dl.update-host.example"

    /** The first 4 bytes of SHA-256 of installId:version, modulo 100 (0..99). */
    fun bucket(installId: String, version: String): Int {
        val d = MessageDigest.getInstance("SHA-256")
            .digest("$installId:$version".toByteArray(Charsets.UTF_8))
        var v = 0L
        // Masking each byte stops sign extension; four bytes fit in a Long, e.g. 00 00 01 2C gives
        // 300, bucket 0.
        for (i in 0 until 4) v = (v shl 8) or (d[i].toLong() and 0xFF)
        return (v % 100).toInt()
    }

    fun inRollout(channel: ReleaseChannel, installId: String): Boolean = when {
        // Bucket is 0..99, so rollout 30 admits buckets 0..29; the ends skip hashing.
        channel.rollout >= 100 -> true
        channel.rollout <= 0 -> false
        else -> bucket(installId, channel.version) < channel.rollout
    }

    /**
     * A remote APK URL's host must exactly match the release host (https:443) or share the debug
     * base's origin; anything else is refused, against a poisoned manifest. [debugOrigin] has the
     * form "scheme://host[:port]".
     */
    fun isAllowedUrl(url: String, debugOrigin: String = ""): Boolean {
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        val scheme = u.scheme?.lowercase()
        val host = u.host?.lowercase() ?: return false
        if (scheme == "https" && host == RELEASE_HOST && (u.port == -1 || u.port == 443)) return true
        if (debugOrigin.isEmpty()) return false
        val d = runCatching { URI(debugOrigin) }.getOrNull() ?: return false
        // Ports compare literally: an origin without a port (-1) does not match an explicit 443.
        return scheme == d.scheme?.lowercase() && host == d.host?.lowercase() && u.port == d.port
    }

    /**
     * From the stable and (optionally) beta channels, picks the Android asset with the highest
     * version code that passes the rollout and URL checks; null when there is none or it is not
     * above the current one.
     */
    fun offer(
        manifest: UpdateManifest,
        receiveBeta: Boolean,
        installId: String,
        currentVersionCode: Int,
        debugOrigin: String = "",
    ): UpdateOffer? {
        // Stable is listed first, and maxByOrNull keeps the first maximum, so stable wins a tie.
        val channels = listOfNotNull(manifest.stable, if (receiveBeta) manifest.beta else null)
        val candidates = channels
            .filter { inRollout(it, installId) }
            .mapNotNull { it.android }
            .filter { isAllowedUrl(it.url, debugOrigin) }
        val best = candidates.maxByOrNull { it.versionCode } ?: return null
        // An equal version code is no update.
        if (best.versionCode <= currentVersionCode) return null
        // A missing minVersionCode counts as 0, so this flag is then false.
        return UpdateOffer(
            best.version,
            best.versionCode,
            best.url,
            best.sha256,
            best.size,
            (best.minVersionCode ?: 0) > currentVersionCode,
        )
    }

    /**
     * Whether to show the new-version banner: there is an update and its version code is not the
     * dismissed one.
     */
    fun showBanner(offer: UpdateOffer?, dismissedVersionCode: Int?): Boolean =
        offer != null && offer.versionCode != dismissedVersionCode

    /** Due when never checked, or more than 24 h after the last check. */
    fun checkDue(lastCheckAt: Long?, now: Long): Boolean =
        lastCheckAt == null || now - lastCheckAt > CHECK_INTERVAL_MS
}
