package io.github.garnonor.octopbot.stubs

import java.io.Closeable
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer

/**
 * Stands in for the update host: dl.updates.example (the manifest and its detached signature at
 * "<manifest>.sig") and dl.update-host.example (the APKs). A mockwebserver3 server serves what it
 * is given by path, and signs manifests with an Ed25519 key pair it makes. A run points the fixed
 * hosts and the trusted key here by setting the `octopbot.local` system property to [local].
 */
class UpdateHost : Closeable {
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The public key as Base64 X.509 SubjectPublicKeyInfo, the form the app trusts. */
    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)

    private val files = ConcurrentHashMap<String, ByteArray>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                files[request.url.encodedPath]
                    ?.let { MockResponse.Builder().body(Buffer().write(it)).build() }
                    ?: MockResponse.Builder().code(404).build()
        }
        start()
    }

    /** Scheme, host and port of the server, e.g. "http://127.0.0.1:40123". */
    val origin: String = server.url("/").toString().trimEnd('/')

    /** The `octopbot.local` value that sends both update hosts here and trusts [publicKey]. */
    val local: String get() = "dl.updates.example=$origin,dl.update-host.example=$origin,updateKey=$publicKey"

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

    /** Serves [apk] as release [versionCode] in the stable channel, from a file. */
    fun release(apk: File, versionCode: Int) = release(apk.readBytes(), versionCode)

    /** Serves [apk] as release [versionCode] in the stable channel, with a signed manifest. */
    fun release(apk: ByteArray, versionCode: Int) {
        val path = "/releases/octop-bot/octop-bot-$versionCode.apk"
        put(path, apk)
        publish(manifest(versionCode, "https://dl.update-host.example$path", apk))
    }

    override fun close() = server.close()

    companion object {
        const val MANIFEST_PATH = "/releases/octop-bot/manifest.json"

        /** A manifest whose [channel] offers [apk] as [versionCode] at [url]. */
        fun manifest(versionCode: Int, url: String, apk: ByteArray, channel: String = "stable", rollout: Int = 100): String {
            val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            return """{"schema":1,"product":"octop-bot","channels":{"$channel":{"version":"1.0.$versionCode",""" +
                """"rollout":$rollout,"assets":{"android":{"url":"$url","sha256":"$sha256","version_code":$versionCode,""" +
                """"version":"1.0.$versionCode","size":${apk.size}}}}}}"""
        }
    }
}
