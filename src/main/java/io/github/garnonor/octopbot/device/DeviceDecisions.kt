package io.github.garnonor.octopbot.device

import io.github.garnonor.octopbot.model.HitlAction
import io.github.garnonor.octopbot.model.HitlDecision
import io.github.garnonor.octopbot.model.HitlRequest

// What a paused run does with its actions when they are answered without a card: whether a
// batch may run on its own, and the answers written back for it.
object DeviceDecisions {

    /** Whether the action calls an on-device tool. */
    fun isDevice(action: HitlAction): Boolean =
        DeviceCatalog.isDevice(action.name)

    /** True when `request` has actions and every one of them is a device tool that does not
     *  write. */
    fun runsAlone(
        request: HitlRequest,
        writes: (String) -> Boolean,
    ): Boolean = request.actions.isNotEmpty() && request.actions.all { action ->
        isDevice(action) && !writes(action.name)
    }

    /** What the model is told when a device action is not allowed. */
    const val DECLINED =
        "The user declined."

    /**
     * Write a paused run's answers back from `approve`, in order:
     *
     *  - a question gets `questionReply`;
     *  - a device action is either executed by `run` (returning what the device produced) or
     *    declined by `Reject` with `DECLINED`;
     *  - `Approve` when `approve`, `Reject` without `reason` otherwise.
     *
     * Every action is answered.
     */
    suspend fun review(
        request: HitlRequest,
        approve: Boolean,
        questionReply: String,
        run: suspend (HitlAction) -> String,
    ): List<HitlDecision> = request.actions.map { action ->
        when {
            // Questions are checked before the device test, so an action with questions always
            // gets `questionReply`, even when its name is a device tool and even when `approve` is
            // false.
            action.questions != null -> HitlDecision.Respond(questionReply)
            // `map` runs in order and waits on each `run` call, so approved device actions execute
            // one after another. A declined one is still answered, with `DECLINED`.
            isDevice(action) -> if (approve) HitlDecision.Respond(run(action))
                else HitlDecision.Reject(DECLINED)
            // Only actions that are neither questions nor device tools reach here.
            approve -> HitlDecision.Approve
            else -> HitlDecision.Reject()
        }
    }
}
