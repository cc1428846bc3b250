package io.github.garnonor.octopbot.update

/** A parsed update manifest: its stable and beta channels, each absent when not published. */
data class UpdateManifest(
    val stable: ReleaseChannel?,
    val beta: ReleaseChannel?,
)
