package io.github.garnonor.octopbot.update

/** 应用内更新状态。 */
data class UpdateState(
    /** 可用更新；null 表示无可用更新。 */
    val offer: UpdateOffer? = null,
    val phase: UpdatePhase = UpdatePhase.Idle,
)
