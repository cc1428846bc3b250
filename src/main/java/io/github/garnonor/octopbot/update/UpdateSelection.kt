package io.github.garnonor.octopbot.update

import java.net.URI
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * 纯逻辑、可测：灰度分桶 + 通道筛选 + 下载地址校验 + 检查间隔判定。
 * 分桶算法：SHA-256(installId+":"+version) 前 4 字节 ÷100 的余数。
 */
object UpdateSelection {
    private const val CHECK_INTERVAL_MS = 86_400_000L // 24h
    const val RELEASE_HOST = "dl.update-host.example"

    /** 由 installId:version 算 SHA-256 前 4 字节 ÷ 100 的余数（0..99）。 */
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
     * 远端 APK URL 的 host 必须精确匹配发布主机（https:443）或与调试基址同源；
     * 否则拒绝（防清单投毒）。[debugOrigin] 形态 "scheme://host[:port]"。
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
     * 在稳定 +（可选）测试通道中，按灰度与地址校验挑出版本号最高的 Android 产物；
     * 无可用或不高于当前则返回 null。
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

    /** 是否展示新版本横幅：有更新且版本号不等于已关闭的版本号。 */
    fun showBanner(offer: UpdateOffer?, dismissedVersionCode: Int?): Boolean =
        offer != null && offer.versionCode != dismissedVersionCode

    /** 从未检查或距上次检查超过 24h 时到期。 */
    fun checkDue(lastCheckAt: Long?, now: Long): Boolean =
        lastCheckAt == null || now - lastCheckAt > CHECK_INTERVAL_MS
}
