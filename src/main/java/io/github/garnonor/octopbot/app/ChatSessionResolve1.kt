package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.model.HitlDecision

/**
 * Hands back the given decisions unchanged each time it is invoked.
 */
internal fun ChatSession.runApproveDecisions(decisions: List<HitlDecision>): suspend () -> List<HitlDecision> = { decisions }
