/*
 * Turns manifest JSON text into an UpdateManifest, rejecting a document that fails validation with
 * a ManifestException that names the offending field by its dotted path. parse checks the
 * top-level schema and product, then passes each present channel to channel, which in turn passes
 * a present Android asset to android. The typed accessors at the end refuse values of the wrong
 * JSON kind, so a quoted number such as "1" counts as missing rather than being converted.
 */
package io.github.garnonor.octopbot.update

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** Parses and validates the update manifest. */
object ManifestParser {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Accepts exactly 64 hex digits in either case; the digest is lowercased when the asset is
     * built.
     */
    private val hex64 = Regex("^[0-9a-fA-F]{64}$")

    /** @throws ManifestException when the document is not a valid v1 Octop Bot manifest. */
    fun parse(text: String): UpdateManifest {
        // Any parse failure becomes null, so it gets the same error as a root that is valid JSON
        // but not an object, such as an array.
        val element = try {
            json.parseToJsonElement(text)
        } catch (_: Throwable) {
            null
        } as? JsonObject ?: throw ManifestException("manifest is not a JSON object")

        // A missing schema, or one written as the string "1", reads as null and is rejected.
        if (element.int("schema") != 1) throw ManifestException("unsupported schema")
        if (element.string("product") != "octop-bot") throw ManifestException("not an Octop Bot manifest")

        val channels = element["channels"] as? JsonObject
            ?: throw ManifestException("channels missing")

        // An absent or JSON-null channel becomes a null field, while a present but malformed
        // channel throws instead of being skipped.
        return UpdateManifest(
            stable = channels["stable"]?.let { channel("stable", it) },
            beta = channels["beta"]?.let { channel("beta", it) },
        )
    }

    private fun channel(name: String, element: JsonElement): ReleaseChannel? {
        if (element is JsonNull) return null
        val obj = element as? JsonObject ?: throw ManifestException("$name is not an object")
        val version = obj.string("version")
        if (version.isNullOrBlank()) throw ManifestException("$name.version missing")

        // An absent or null rollout means 100; a present one must be an unquoted integer, so 150
        // or "50" throws.
        val rollout = if (obj["rollout"] != null && obj["rollout"] !is JsonNull) {
            val value = obj.int("rollout")
            if (value == null || value !in 0..100) {
                throw ManifestException("$name.rollout must be 0–100")
            }
            value
        } else {
            100
        }

        val assets = obj["assets"] as? JsonObject
            ?: throw ManifestException("$name.assets missing")
        // An absent or null android entry gives a null asset, but any non-object value throws.
        val android = assets["android"]
            ?.takeIf { it !is JsonNull }
            ?.let { it as? JsonObject ?: throw ManifestException("$name.assets.android is not an object") }
            ?.let { android("$name.assets.android", it) }

        return ReleaseChannel(version, rollout, android)
    }

    private fun android(path: String, obj: JsonObject): AndroidAsset {
        val url = obj.string("url")
        if (url.isNullOrBlank()) throw ManifestException("$path.url missing")
        val sha256 = obj.string("sha256")
        if (sha256 == null || !hex64.matches(sha256)) {
            throw ManifestException("$path.sha256 missing or malformed")
        }
        // Zero or negative codes are treated the same as a missing one.
        val versionCode = obj.int("version_code")?.takeIf { it > 0 }
            ?: throw ManifestException("$path.version_code missing")
        val version = obj.string("version")
        if (version.isNullOrBlank()) throw ManifestException("$path.version missing")

        // Size is optional, but once given it must be a non-negative unquoted whole number.
        val size = if (obj["size"] != null && obj["size"] !is JsonNull) {
            obj.long("size")?.takeIf { it >= 0 }
                ?: throw ManifestException("$path.size malformed")
        } else {
            null
        }
        val minVersionCode = if (obj["min_version_code"] != null && obj["min_version_code"] !is JsonNull) {
            obj.int("min_version_code") ?: throw ManifestException("$path.min_version_code malformed")
        } else {
            null
        }

        return AndroidAsset(
            name = obj.string("name")?.takeIf { it.isNotBlank() } ?: url.substringAfterLast('/'),
            url = url,
            sha256 = sha256.lowercase(Locale.ROOT),
            size = size,
            version = version,
            versionCode = versionCode,
            minVersionCode = minVersionCode,
        )
    }

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * intOrNull yields null for fractional values like 1.5 and for numbers beyond Int range, so
     * these read as missing or malformed.
     */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
}
