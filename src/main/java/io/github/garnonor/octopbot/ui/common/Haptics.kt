package io.github.garnonor.octopbot.ui.common

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Single haptic gateway — performs feedback only when [enabled], so no call site checks the
 * setting directly and ad-hoc performs can never slip past it.
 */
class Haptics(
    private val feedback: HapticFeedback,
    private val enabled: Boolean,
) {
    fun longPress() = perform(HapticFeedbackType.LongPress)

    fun tap() = perform(HapticFeedbackType.Confirm)

    fun done() = perform(HapticFeedbackType.GestureEnd)

    /**
     * Every public method funnels here, so with enabled false all three do nothing.
     */
    private fun perform(type: HapticFeedbackType) {
        if (enabled) {
            feedback.performHapticFeedback(type)
        }
    }
}
