package io.github.garnonor.octopbot.character

/** Draw-ready Compose paths of a [CharacterShape], converted once from its segments. */
internal class ShapePaths(shape: CharacterShape) {
    val body = shape.body.toComposePath()
    val shade = shape.shade.toComposePath()
    /**
     * This stays null when the shape has no light layer, so drawing code must handle its absence.
     */
    val light = shape.light?.toComposePath()
    val paints = shape.paints.map { Triple(it.contours.toComposePath(), it.color, it.opacity) }
    val eyes = shape.eyes
    val flat = shape.flat
}
