package io.github.garnonor.octopbot.character

import androidx.compose.ui.graphics.Color

/**
 * A profile image ("character") described by SVG path data.
 *
 * A shape is geometry + paint data and nothing else — it knows nothing about agents,
 * selections, or motions.
 */
class CharacterShape(
    val id: String,
    val label: String,
    /** Main body silhouette. */
    val body: List<SvgPath.Segment>,
    val shade: List<SvgPath.Segment>,
    /** Null if the shape has none. */
    val light: List<SvgPath.Segment>?,
    /** Extra filled parts with their own colors. */
    val paints: List<Paint>,
    val eyes: List<Eye>,
    val flat: Boolean = false,
) {
    /**
     * ShapePaths converts the contours to an even-odd Compose path and keeps color and opacity
     * beside it.
     */
    class Paint(
        val contours: List<SvgPath.Segment>,
        val color: Color,
        val opacity: Float,
    )

    /** One eye: position, size and rotation angle. */
    class Eye(val x: Float, val y: Float, val w: Float, val h: Float, val angle: Float)

}
