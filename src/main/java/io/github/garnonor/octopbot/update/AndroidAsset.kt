package io.github.garnonor.octopbot.update

/**
 * A downloadable APK: its name, download URL, SHA-256 hex digest, optional [size], its
 * [version] name and [versionCode], and an optional [minVersionCode].
 */
data class AndroidAsset(
  val name: String,
  val url: String,
  val sha256: String,
  val size: Long?,
  val version: String,
  val versionCode: Int,
  val minVersionCode: Int?,
)
