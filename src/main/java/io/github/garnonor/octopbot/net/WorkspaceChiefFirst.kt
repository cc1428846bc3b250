package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.model.BotProfile

/** 负责人置顶,其余保持原有相对顺序。 */
internal class WorkspaceChiefFirst : Comparator<BotProfile> {
    /**
     * Equal flags compare as 0, so a stable sort keeps the remaining profiles in their original
     * order.
     */
    override fun compare(
        a: BotProfile,
        b: BotProfile,
    ): Int = compareValues(b.isChief, a.isChief) // isChief true > false
}
