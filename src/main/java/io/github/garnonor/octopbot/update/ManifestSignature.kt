package io.github.garnonor.octopbot.update

import java.util.Base64

/**
 * Verifies the manifest's detached Ed25519 signature against a public key
 * given as Base64-encoded X.509 SubjectPublicKeyInfo. Any decoding or
 * verification failure yields `false`.
 */
object ManifestSignature {

    // X.509 SubjectPublicKeyInfo wrapper for a raw 32-byte Ed25519 key.
    private val SPKI_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    fun verify(body: ByteArray, signature: String, publicKey: String): Boolean = try {
        // MIME decoding ignores line breaks and other non-alphabet characters.
        val der = Base64.getMimeDecoder().decode(publicKey.trim())
        // 12-byte prefix plus 32 key bytes: exactly 44 bytes.
        if (der.size != SPKI_PREFIX.size + 32) {
            false
        } else if (!der.copyOf(SPKI_PREFIX.size).contentEquals(SPKI_PREFIX)) {
            false
        } else {
            val raw = der.copyOfRange(SPKI_PREFIX.size, der.size)
            val sig = Base64.getMimeDecoder().decode(signature.trim())
            Ed25519.verify(raw, body, sig)
        }
    } catch (_: Throwable) {
        false
    }
}
