/*
 * Turns an SVG path `d` string into a flat list of absolute move, line, quadratic, cubic and close
 * segments, and measures the area those segments cover. parse drives a private Scanner that reads
 * command letters, numbers and arc flags from one shared index. While parsing, it tracks the
 * current point, the subpath start and the last control points. It hands each arc to arc, which
 * appends cubic pieces to the same output list. bounds then replays the finished segments with its
 * own current point, so it never needs to know which commands were relative.
 */
package io.github.garnonor.octopbot.character

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A dependency-free parser for the SVG path `d` syntax. It understands
 * moves, lines, quadratic and cubic curves, reflections and elliptical
 * arcs with absolute or relative coordinates.
 */
object SvgPath {
    /**
     * Every coordinate is absolute. H and V become LineTo, T and S get explicit control points,
     * and an arc becomes CubicTo pieces or a single LineTo.
     */
    sealed interface Segment {
        data class MoveTo(val x: Float, val y: Float) : Segment
        data class LineTo(val x: Float, val y: Float) : Segment
        data class QuadTo(
            val x1: Float,
            val y1: Float,
            val x: Float,
            val y: Float,
        ) : Segment

        data class CubicTo(
            val x1: Float,
            val y1: Float,
            val x2: Float,
            val y2: Float,
            val x: Float,
            val y: Float,
        ) : Segment

        /**
         * Carries no point; a consumer must move the pen back to the last MoveTo itself, as bounds
         * does.
         */
        data object Close : Segment
    }

    /**
     * Whitespace-only or empty input returns an empty list. An unknown letter, numbers after z, or
     * a malformed number or flag throws IllegalArgumentException.
     */
    fun parse(data: String): List<Segment> {
        val segments = mutableListOf<Segment>()
        val scanner = Scanner(data)

        var x = 0f
        var y = 0f
        var startX = 0f
        var startY = 0f
        // Starting as 'M' means input that opens with numbers is read as an absolute moveto, so
        // "10 20" yields MoveTo(10, 20).
        var command = 'M'
        // Second control point of the previous C or S. Any other command clears it, so a following
        // S falls back to the current point.
        var lastControlCubic: Pair<Float, Float>? = null
        var lastControlQuad: Pair<Float, Float>? = null

        // Reads x at call time, and x is reassigned only for the endpoint. So in Q, C and S every
        // relative value is measured from the point before the segment.
        fun next(relative: Boolean, value: Float) = if (relative) x + value else value

        fun nextY(relative: Boolean, value: Float) = if (relative) y + value else value

        // Each pass consumes one full argument set; extra sets without a new letter reuse the
        // current command, as in "L 1 1 2 2".
        while (true) {
            val token = scanner.peek() ?: break
            if (token.isLetter()) {
                scanner.skip()
                command = token
            } else if (command == 'Z' || command == 'z') {
                // Z takes no arguments, so a number here could never be consumed, and the loop
                // would otherwise append Close forever.
                throw IllegalArgumentException("Number after 'z' at ${scanner.index}")
            }

            val relative = command.isLowerCase()
            when (command.uppercaseChar()) {
                'M' -> {
                    x = next(relative, scanner.number())
                    y = nextY(relative, scanner.number())
                    segments += Segment.MoveTo(x, y)
                    startX = x
                    startY = y
                    // Coordinate pairs after a moveto are lines of the same relativity, so "m 1 1
                    // 2 2" gives MoveTo(1, 1) then LineTo(3, 3).
                    command = if (relative) 'l' else 'L'
                    lastControlCubic = null
                    lastControlQuad = null
                }
                'L' -> {
                    x = next(relative, scanner.number())
                    y = nextY(relative, scanner.number())
                    segments += Segment.LineTo(x, y)
                    lastControlCubic = null
                    lastControlQuad = null
                }
                'H' -> {
                    x = next(relative, scanner.number())
                    segments += Segment.LineTo(x, y)
                    lastControlCubic = null
                    lastControlQuad = null
                }
                'V' -> {
                    y = nextY(relative, scanner.number())
                    segments += Segment.LineTo(x, y)
                    lastControlCubic = null
                    lastControlQuad = null
                }
                'Q' -> {
                    val cx = next(relative, scanner.number())
                    val cy = nextY(relative, scanner.number())
                    x = next(relative, scanner.number())
                    y = nextY(relative, scanner.number())
                    segments += Segment.QuadTo(cx, cy, x, y)
                    lastControlQuad = cx to cy
                    lastControlCubic = null
                }
                'T' -> {
                    // Reflects the previous quadratic control through the current point: control
                    // (2, 0) at current point (4, 2) gives (6, 4). Storing the result keeps a
                    // chain of T commands reflecting.
                    val cx = if (lastControlQuad != null) 2 * x - lastControlQuad.first else x
                    val cy = if (lastControlQuad != null) 2 * y - lastControlQuad.second else y
                    x = next(relative, scanner.number())
                    y = nextY(relative, scanner.number())
                    segments += Segment.QuadTo(cx, cy, x, y)
                    lastControlQuad = cx to cy
                    lastControlCubic = null
                }
                'C' -> {
                    val c1x = next(relative, scanner.number())
                    val c1y = nextY(relative, scanner.number())
                    val c2x = next(relative, scanner.number())
                    val c2y = nextY(relative, scanner.number())
                    x = next(relative, scanner.number())
                    y = nextY(relative, scanner.number())
                    segments += Segment.CubicTo(c1x, c1y, c2x, c2y, x, y)
                    lastControlCubic = c2x to c2y
                    lastControlQuad = null
                }
                'S' -> {
                    // Same reflection for cubics: a previous second control of (3, 1) at current
                    // point (5, 5) gives a first control of (7, 9).
                    val c1x = if (lastControlCubic != null) 2 * x - lastControlCubic.first else x
                    val c1y = if (lastControlCubic != null) 2 * y - lastControlCubic.second else y
                    val c2x = next(relative, scanner.number())
                    val c2y = nextY(relative, scanner.number())
                    x = next(relative, scanner.number())
                    y = nextY(relative, scanner.number())
                    segments += Segment.CubicTo(c1x, c1y, c2x, c2y, x, y)
                    lastControlCubic = c2x to c2y
                    lastControlQuad = null
                }
                'A' -> {
                    // Radii and rotation are never offset; only the endpoint goes through next and
                    // nextY.
                    val rx = scanner.number()
                    val ry = scanner.number()
                    val rotation = scanner.number()
                    val large = scanner.flag()
                    val sweep = scanner.flag()
                    val targetX = next(relative, scanner.number())
                    val targetY = nextY(relative, scanner.number())
                    arc(segments, x, y, targetX, targetY, rx, ry, rotation, large, sweep)
                    x = targetX
                    y = targetY
                    lastControlCubic = null
                    lastControlQuad = null
                }
                'Z' -> {
                    segments += Segment.Close
                    // Moving the pen back to the subpath start makes a following relative command
                    // measure from there.
                    x = startX
                    y = startY
                    lastControlCubic = null
                    lastControlQuad = null
                }
                else -> throw IllegalArgumentException("Unknown path command '$command'")
            }
        }
        return segments
    }

    /**
     * Converts an elliptical arc into cubic segments using the SVG
     * endpoint-to-center parametrization.
     */
    private fun arc(
        out: MutableList<Segment>,
        x0: Float,
        y0: Float,
        x1: Float,
        y1: Float,
        radiusX: Float,
        radiusY: Float,
        angle: Float,
        large: Boolean,
        sweep: Boolean,
    ) {
        var rx = abs(radiusX.toDouble())
        var ry = abs(radiusY.toDouble())
        // With a zero radius or coinciding endpoints, a straight line is emitted instead
        // (zero-length when the endpoints match).
        if (rx == 0.0 || ry == 0.0 || (x0 == x1 && y0 == y1)) {
            out += Segment.LineTo(x1, y1)
            return
        }
        val phi = angle * PI / 180.0
        val cosPhi = cos(phi)
        val sinPhi = sin(phi)
        val dx = (x0 - x1) / 2.0
        val dy = (y0 - y1) / 2.0
        // Half the chord, rotated by minus phi into the ellipse's own axes.
        val px = cosPhi * dx + sinPhi * dy
        val py = -sinPhi * dx + cosPhi * dy

        val lambda = px * px / (rx * rx) + py * py / (ry * ry)
        // A lambda above 1 means the radii cannot span the chord. Scaling by its square root makes
        // them just fit, so factor becomes 0 and the center lands on the midpoint. For example,
        // with rx = ry = 1 from (0, 0) to (4, 0): px = -2, lambda = 4, and both radii become 2.
        if (lambda > 1.0) {
            rx *= sqrt(lambda)
            ry *= sqrt(lambda)
        }

        // Of the two ellipses through both endpoints, large == sweep selects the center on the
        // negative side.
        var sign = if (large == sweep) -1.0 else 1.0
        // guard against tiny negative values caused by rounding
        val factor =
            (
                (rx * rx * ry * ry - rx * rx * py * py - ry * ry * px * px) /
                    (rx * rx * py * py + ry * ry * px * px)
                ).coerceAtLeast(0.0)
        sign *= sqrt(factor)

        val cpx = sign * rx * py / ry
        val cpy = -sign * ry * px / rx
        // The center found in the rotated frame is rotated back and shifted by the chord midpoint.
        val cx = cosPhi * cpx - sinPhi * cpy + (x0 + x1) / 2.0
        val cy = sinPhi * cpx + cosPhi * cpy + (y0 + y1) / 2.0

        // Angles are taken on the unit circle after dividing by the radii.
        var startAngle = atan2((py - cpy) / ry, (px - cpx) / rx)
        var delta = atan2((-py - cpy) / ry, (-px - cpx) / rx) - startAngle
        // Forces the sweep direction: delta ends up positive when sweep is set and negative
        // otherwise, taking the long way round if needed.
        if (!sweep && delta > 0) delta -= 2 * PI
        if (sweep && delta < 0) delta += 2 * PI

        // Each piece spans at most a quarter turn; a delta of -π gives 2 pieces of -π/2. maxOf
        // keeps at least one piece when delta is 0.
        val pieces = maxOf(1, ceil(abs(delta) / (PI / 2)).toInt())
        val step = delta / pieces
        // 4/3·tan(step/4) is the handle length, relative to the tangent vector, that makes one
        // cubic follow a circular arc of angle step; the radii scale it onto the ellipse.
        val alpha = tan(step / 4) * (4.0 / 3.0)

        fun pointAt(t: Double): Pair<Double, Double> {
            val ex = rx * cos(t)
            val ey = ry * sin(t)
            return (cx + cosPhi * ex - sinPhi * ey) to (cy + sinPhi * ex + cosPhi * ey)
        }

        // Derivative of pointAt with respect to t, so each control handle lies along the tangent.
        fun slopeAt(t: Double): Pair<Double, Double> {
            val ex = -rx * sin(t)
            val ey = ry * cos(t)
            return (cosPhi * ex - sinPhi * ey) to (sinPhi * ex + cosPhi * ey)
        }

        repeat(pieces) {
            val startT = startAngle
            val endT = startAngle + step
            val (sx, sy) = pointAt(startT)
            val (sdx, sdy) = slopeAt(startT)
            // The last piece ends exactly on the requested endpoint rather than a recomputed one,
            // so rounding cannot leave a gap before the next segment.
            val (ex, ey) = if (it == pieces - 1) x1.toDouble() to y1.toDouble() else pointAt(endT)
            val (edx, edy) = slopeAt(endT)
            out += Segment.CubicTo(
                (sx + alpha * sdx).toFloat(),
                (sy + alpha * sdy).toFloat(),
                (ex - alpha * edx).toFloat(),
                (ey - alpha * edy).toFloat(),
                ex.toFloat(),
                ey.toFloat(),
            )
            startAngle = endT
        }
    }

    /** Bounding box of the segments, with curves approximated by sampled points. */
    fun bounds(segments: List<Segment>): Bounds {
        // An empty list returns these sentinels unchanged, giving min values larger than the max
        // values.
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE

        fun include(px: Float, py: Float) {
            minX = minOf(minX, px)
            minY = minOf(minY, py)
            maxX = maxOf(maxX, px)
            maxY = maxOf(maxY, py)
        }

        // The pen starts at the origin as in parse, but the origin is added to the box only if a
        // segment reaches it.
        var x = 0f
        var y = 0f
        var startX = 0f
        var startY = 0f
        for (segment in segments) {
            when (segment) {
                is Segment.MoveTo -> {
                    x = segment.x; y = segment.y; startX = x; startY = y
                    include(x, y)
                }
                is Segment.LineTo -> { x = segment.x; y = segment.y; include(x, y) }
                is Segment.QuadTo -> {
                    // t = 0 is skipped because it is where the previous segment ended. Only points
                    // on the curve are sampled, never the control points, so an extreme lying
                    // between samples can fall slightly outside the box.
                    for (step in 1..16) {
                        val t = step / 16f
                        val u = 1 - t
                        val px = u * u * x + 2 * u * t * segment.x1 + t * t * segment.x
                        val py = u * u * y + 2 * u * t * segment.y1 + t * t * segment.y
                        include(px, py)
                    }
                    x = segment.x; y = segment.y
                }
                is Segment.CubicTo -> {
                    // Cubics get 24 samples against 16 for quadratics, so spacing stays similar
                    // for the extra bend.
                    for (step in 1..24) {
                        val t = step / 24f
                        val u = 1 - t
                        val px = u * u * u * x + 3 * u * u * t * segment.x1 +
                            3 * u * t * t * segment.x2 + t * t * t * segment.x
                        val py = u * u * u * y + 3 * u * u * t * segment.y1 +
                            3 * u * t * t * segment.y2 + t * t * t * segment.y
                        include(px, py)
                    }
                    x = segment.x; y = segment.y
                }
                // No point is added, because the start was already included by its MoveTo.
                Segment.Close -> { x = startX; y = startY }
            }
        }
        return Bounds(minX, minY, maxX, maxY)
    }

    data class Bounds(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float)

    /**
     * Reads left to right with one index shared by all methods. Separators are whitespace and
     * commas, which peek skips before parse tests for a letter.
     */
    private class Scanner(private val text: String) {
        var index = 0
            private set

        private fun skipSeparators() {
            while (index < text.length && (text[index].isWhitespace() || text[index] == ',')) {
                index++
            }
        }

        fun peek(): Char? {
            skipSeparators()
            return text.getOrNull(index)
        }

        /**
         * Called only right after peek, so it steps over the command letter just seen.
         */
        fun skip() {
            index++
        }

        /** Arc flags are a single digit that may be directly attached to the next number. */
        fun flag(): Boolean {
            skipSeparators()
            // Reading a single character lets flags run together with what follows, so "1 1 0 00
            // 10 10" reads both flags from "00".
            return when (text.getOrNull(index)) {
                '0' -> { index++; false }
                '1' -> { index++; true }
                else -> throw IllegalArgumentException("Expected arc flag at $index")
            }
        }

        /**
         * Accepts an optional sign, digits with at most one dot, and an optional exponent. Any
         * other character ends the number, so "1-2" reads as 1 then -2, and "0.5.5" as 0.5 then
         * .5.
         */
        fun number(): Float {
            skipSeparators()
            val start = index
            if (text.getOrNull(index) == '-' || text.getOrNull(index) == '+') index++
            var hasDigits = false
            var hasDot = false
            while (index < text.length) {
                val c = text[index]
                when {
                    c.isDigit() -> { index++; hasDigits = true }
                    c == '.' && !hasDot -> { index++; hasDot = true }
                    c == 'e' || c == 'E' -> {
                        // An exponent with no digits before it ends the number, which then fails
                        // the digit check below.
                        if (!hasDigits) break
                        index++
                        if (text.getOrNull(index) == '-' || text.getOrNull(index) == '+') index++
                        while (text.getOrNull(index)?.isDigit() == true) index++
                        break
                    }
                    else -> break
                }
            }
            // A lone sign or dot has no digits and is rejected, with the error naming where the
            // number started.
            if (!hasDigits) throw IllegalArgumentException("Expected a number at $start")
            return text.substring(start, index).toFloat()
        }
    }
}
