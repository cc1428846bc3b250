package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.device.DeviceDecisions
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.HitlRequest

/**
 * The caller chooses approval, while runStream's automatic path always approves with an empty
 * reply.
 */
internal fun ChatSession.runReviewDevice(request: HitlRequest, approve: Boolean, questionReply: String): suspend () -> List<HitlDecision> = {
    DeviceDecisions.review(request, approve, questionReply, ::runDevice)
}
