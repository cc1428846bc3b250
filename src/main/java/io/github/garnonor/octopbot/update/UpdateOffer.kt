package io.github.garnonor.octopbot.update

/**
 * The release this install is offered: its version, the APK's URL, SHA-256 hex digest and
 * optional size, and whether it is [urgent] (the installed version is below its minimum).
 */
data class UpdateOffer(
    val version: String,
    val versionCode: Int,
    val url: String,
    val sha256: String,
    val size: Long?,
    val urgent: Boolean,
)
