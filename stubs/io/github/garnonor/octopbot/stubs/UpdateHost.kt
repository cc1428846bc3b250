package io.github.garnonor.octopbot.stubs

import io.github.garnonor.octopbot.BuildConfig
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

/**
 * Stands in for the update host: dl.updates.example (the manifest and its detached signature at
 * "<manifest>.sig") and dl.update-host.example (the APKs). It serves what it is given by path, and
 * signs manifests with an Ed25519 key pair it makes; StandIns points the fixed hosts and the trusted
 * key (`updateKey`) here. After a [reset] it offers the app's own version, so a check finds the app
 * up to date until a newer [release] is published.
 */
class UpdateHost {
    private val host = StandInHost("update host", ::handle)

    val port: Int get() = host.port
    val origin: String get() = host.origin

    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The public key as Base64 X.509 SubjectPublicKeyInfo, the form the app trusts. */
    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)

    private val files = ConcurrentHashMap<String, ByteArray>()

    fun start(port: Int = 0) {
        host.start(port)
        reset()
    }

    /** Serves only the release of the app's own version. */
    fun reset() {
        files.clear()
        release("octop-bot ${BuildConfig.VERSION_NAME}".toByteArray(), BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
    }

    private fun handle(request: RecordedRequest): MockResponse =
        files[request.path().encodedPath]?.let { bytes(it, "application/octet-stream") }
            ?: MockResponse.Builder().code(404).build()

    /** Serves [bytes] at [path]. */
    fun put(path: String, bytes: ByteArray) {
        files[path] = bytes
    }

    /** Serves [manifest] at [MANIFEST_PATH] and its signature, made with this host's key, beside it. */
    fun publish(manifest: String) {
        val bytes = manifest.toByteArray()
        put(MANIFEST_PATH, bytes)
        put("$MANIFEST_PATH.sig", Base64.getEncoder().encode(sign(bytes)))
    }

    /** The raw 64-byte Ed25519 signature of [bytes]. */
    fun sign(bytes: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").apply { initSign(keys.private); update(bytes) }.sign()

    /** Serves [apk] as release [versionCode] in the stable channel, with a signed manifest. */
    fun release(apk: ByteArray, versionCode: Int, version: String = "1.0.$versionCode") {
        val path = "/releases/octop-bot/octop-bot-$versionCode.apk"
        put(path, apk)
        publish(manifest(versionCode, "https://dl.update-host.example$path", apk, version = version))
    }

    companion object {
        const val MANIFEST_PATH = "/releases/octop-bot/manifest.json"

        /** A manifest whose [channel] offers [apk] as [versionCode] ([version]) at [url]. */
        fun manifest(
            versionCode: Int,
            url: String,
            apk: ByteArray,
            channel: String = "stable",
            rollout: Int = 100,
            version: String = "1.0.$versionCode",
        ): String {
            val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            return """{"schema":1,"product":"octop-bot","channels":{"$channel":{"version":"$version",""" +
                """"rollout":$rollout,"assets":{"android":{"url":"$url","sha256":"$sha256","version_code":$versionCode,""" +
                """"version":"$version","size":${apk.size}}}}}}"""
        }
    }
}
