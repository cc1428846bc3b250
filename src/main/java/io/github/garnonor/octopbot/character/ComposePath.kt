/*
 * Builds a fresh Compose Path by replaying each segment in order as the matching move, line,
 * quadratic, cubic or close call.
 */
package io.github.garnonor.octopbot.character

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType

/** Converts SVG path segments to a Compose path with the even-odd fill rule. */
fun List<SvgPath.Segment>.toComposePath(): Path {
    val path = Path()
    // Under even-odd filling, overlapping or nested contours leave holes instead of filling solid.
    path.fillType = PathFillType.EvenOdd
    for (seg in this) {
        when (seg) {
            is SvgPath.Segment.MoveTo -> path.moveTo(seg.x, seg.y)
            is SvgPath.Segment.LineTo -> path.lineTo(seg.x, seg.y)
            is SvgPath.Segment.QuadTo -> path.quadraticTo(seg.x1, seg.y1, seg.x, seg.y)
            is SvgPath.Segment.CubicTo -> path.cubicTo(seg.x1, seg.y1, seg.x2, seg.y2, seg.x, seg.y)
            SvgPath.Segment.Close -> path.close()
        }
    }
    return path
}
