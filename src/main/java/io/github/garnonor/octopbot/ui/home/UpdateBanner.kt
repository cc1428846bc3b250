package io.github.garnonor.octopbot.ui.home

import io.github.garnonor.octopbot.update.UpdatePhase

/**
 * 首页更新横幅状态。
 */
data class UpdateBanner(
    val version: String,
    val versionCode: Int,
    val urgent: Boolean,
    val phase: UpdatePhase,
)
