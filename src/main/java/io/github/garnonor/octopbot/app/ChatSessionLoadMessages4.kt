package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.model.HitlRequest
import io.github.garnonor.octopbot.model.StreamEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Поток из одного события, повторно показывающего HITL-запрос [rerun]. */
internal fun ChatSession.runRerunHitl(rerun: HitlRequest): suspend () -> Flow<StreamEvent> = {
    flowOf(StreamEvent.Hitl(rerun))
}
