/*
 * Turns a bot motion plus normalized cycle times into a CharacterPose of scale, tilt, offset,
 * blink and pupil offsets for one frame. The callers pass `t` for the motion cycle and `blinkT`
 * for the blink cycle. Both are fractions of a period. `phaseMillis` gives a seed-derived offset,
 * and `periodMillis` gives the period for each motion. `at` combines a cosine ease, or smoothstep
 * keyframes, with a shared blink curve.
 */
package io.github.garnonor.octopbot.character

import io.github.garnonor.octopbot.model.BotMotion
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Per-frame adjustments — see [CharacterPose.at]. */
data class CharacterPose(
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    val rotation: Float = 0f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val blink: Float = 1f,
    /** Horizontal pupil shift. */
    val look: Float = 0f,
) {
    companion object {
        /** Length of one blink cycle. */
        const val BLINK_PERIOD_MS = 5800
        /**
         * The blink is centred at 0.67 of the blink cycle. A half-width of 0.0104 of 5800 ms is
         * about 60 ms, so the eyes dip for roughly 120 ms in total.
         */
        private const val BLINK_AT = 0.67f
        private const val BLINK_HALF = 0.0104f

        /** Stable per-key phase so one agent's keyed animations stay in lockstep. */
        fun phaseMillis(seed: String): Int =
            seed.fold(0u) { h, c -> h * 31u + c.code.toUInt() }.rem(5039u).toInt()

        /** Base period for a keyed animation. */
        fun periodMillis(motion: BotMotion, phase: Int): Int = when (motion) {
            // Idle alone varies its period with the phase, from 3800 to 4899 ms. For example,
            // phase 2500 gives 2500 % 1100 = 300, so the period is 4100 ms.
            BotMotion.Idle -> 3800 + (phase % 1100)
            BotMotion.Working -> 1050
            BotMotion.Thinking -> 2800
            BotMotion.Searching -> 2200
            BotMotion.Waiting -> 3800
        }

        fun at(motion: BotMotion, t: Float, blinkT: Float): CharacterPose {
            val phi = t * (2.0 * PI)
            // `e` rises from 0 at t=0 to 1 at t=0.5, then falls back to 0 at t=1.
            val e = ((1.0 - cos(phi)) / 2.0).toFloat() // ease-in-out 0→1→0
            val blinkDist = abs(blinkT - BLINK_AT)
            // At the blink centre, blinkDist 0 gives 0.12, the eye nearly shut. The value rises
            // linearly to 1 at the window edges and stays 1 outside the window.
            val blink = if (blinkDist < BLINK_HALF) blinkDist * 0.88f / BLINK_HALF + 0.12f else 1f
            return when (motion) {
                BotMotion.Idle -> CharacterPose(
                    scaleX = 1f + 0.012f * e,
                    scaleY = 1f + 0.027f * e,
                    offsetY = -0.02f * e,
                    blink = blink,
                )
                BotMotion.Working -> CharacterPose(
                    scaleX = 1f - 0.01f * e,
                    scaleY = 1f + 0.025f * e,
                    offsetY = -0.04f * e,
                    blink = blink,
                )
                BotMotion.Thinking -> {
                    // Tilt up 0→1, hold, ease back.
                    val rotation = keyframes(t, 0f to 0f, 0.42f to 1f, 0.60f to 1f, 1f to 0f)
                    CharacterPose(
                        rotation = -4f * rotation,
                        offsetY = -0.01f * rotation,
                        blink = blink,
                    )
                }
                BotMotion.Searching -> {
                    // Looking around: sway side to side.
                    val sway = sin(phi).toFloat()
                    CharacterPose(
                        rotation = 3f * sway,
                        offsetX = 0.03f * sway,
                        blink = blink,
                        look = 0.14f * sway,
                    )
                }
                BotMotion.Waiting -> {
                    // Compress 0→1, hold, relax 1→0, rest.
                    val s = keyframes(t, 0f to 0f, 0.14f to 1f, 0.32f to 1f, 0.44f to 0f, 1f to 0f)
                    CharacterPose(
                        scaleY = 1f - 0.024f * s,
                        rotation = -3f * s,
                        offsetY = 0.02f * s,
                        blink = blink,
                    )
                }
            }
        }

        /** Piecewise smoothstep keyframes. */
        private fun keyframes(t: Float, vararg points: Pair<Float, Float>): Float {
            // The loop interpolates within the first segment whose end time is at or after `t`. A
            // `t` before the first point falls in the first segment and clamps to its start value.
            for (i in 1 until points.size) {
                val (t0, v0) = points[i - 1]
                val (t1, v1) = points[i]
                if (t <= t1) {
                    // A zero-length segment, with repeated times, jumps straight to its end value.
                    // For example, Thinking at t=0.21 gives p=0.5, eased 0.5, so the value is 0.5.
                    val p = if (t1 > t0) ((t - t0) / (t1 - t0)).coerceIn(0f, 1f) else 1f
                    val eased = p * p * (3f - 2f * p)
                    return v0 + (v1 - v0) * eased
                }
            }
            // A `t` past the last keyframe holds the final value.
            return points.last().second
        }
    }
}
