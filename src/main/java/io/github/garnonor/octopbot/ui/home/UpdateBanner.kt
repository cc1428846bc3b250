package io.github.garnonor.octopbot.ui.home

import io.github.garnonor.octopbot.update.UpdatePhase

/**
 * The state of the home screen's update banner.
 */
data class UpdateBanner(
    val version: String,
    val versionCode: Int,
    val urgent: Boolean,
    val phase: UpdatePhase,
)
