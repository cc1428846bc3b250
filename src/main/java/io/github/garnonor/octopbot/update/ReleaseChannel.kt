package io.github.garnonor.octopbot.update

/** One release channel entry of the update manifest. */
data class ReleaseChannel(
    val version: String,
    /** Rollout share, 0..100. */
    val rollout: Int,
    val android: AndroidAsset?,
)
