/*
 * Draws animated bot characters in Compose. BotCharacter runs two infinite 0-to-1 transitions, one
 * for motion and one for blinking, both offset by a phase taken from the seed. It turns each
 * frame's values into a CharacterPose, which gives the scale, rotation, offset, blink and eye
 * direction. Octopus looks transform a drawable image with that pose. Other looks draw cached
 * vector paths from the shared CharacterLibrary in a 100-unit space. GroupCharacter places up to
 * four BotCharacters inside one square.
 */
package io.github.garnonor.octopbot.character

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.model.BotMotion
import io.github.garnonor.octopbot.model.Look

/**
 * Returns the shared character library, loading it from the assets once and
 * keeping it in [CharacterCache].
 */
@Composable
fun rememberCharacterLibrary(): CharacterLibrary {
    val context = LocalContext.current
    // The cache is checked first, so later composables reuse an already loaded library instead of
    // reading the assets again.
    return remember {
        CharacterCache.library
            ?: CharacterLibrary.load(context.assets).also { CharacterCache.library = it }
    }
}

/**
 * Compose wrapper around [CharacterPose]. The composition only animates simple
 * scalar transitions; every Canvas path and brush stays cached through
 * [ShapePaths]/library lookups and each redraw merely maps those vectors.
 */
@Composable
fun BotCharacter(
    look: Look,
    size: Dp,
    modifier: Modifier = Modifier,
    motion: BotMotion = BotMotion.Idle,
    seed: String = look.shape + look.color,
) {
    // Different seeds give different phases, so characters shown side by side move out of step.
    val phase = remember(seed) { CharacterPose.phaseMillis(seed) }
    val duration = CharacterPose.periodMillis(motion, phase)
    val transition = rememberInfiniteTransition(label = "character")
    // With phase 2500 and duration 1000, the loop starts 500 ms in, at progress 0.5.
    val progress = transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(duration, easing = LinearEasing),
            initialStartOffset = StartOffset(phase % duration),
        ),
        label = "motion",
    )
    val blink = transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(CharacterPose.BLINK_PERIOD_MS, easing = LinearEasing),
            initialStartOffset = StartOffset(phase),
        ),
        label = "blink",
    )
    Box(modifier = modifier.size(size)) {
        // The octopus mascot is drawn from its drawable; the shared pose still animates it.
        if (look.isOctopus) {
            Image(
                painter = painterResource(R.drawable.octop_mascot),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The pose is read inside the graphicsLayer block, so each animation frame
                        // updates only the layer and does not recompose.
                        val pose = CharacterPose.at(motion, progress.value, blink.value)
                        // The pivot sits at 84% of the height, near the base, so squashing and
                        // tilting happen around the feet rather than the centre.
                        transformOrigin = TransformOrigin(0.5f, 0.84f)
                        scaleX = pose.scaleX
                        scaleY = pose.scaleY
                        rotationZ = pose.rotation
                        // Offsets are fractions of the layer size: 0.02 on a 200 px wide layer
                        // moves it 4 px.
                        translationX = pose.offsetX * this.size.width
                        translationY = pose.offsetY * this.size.height
                    },
                contentScale = ContentScale.Fit,
            )
            return@Box
        }
        val library = rememberCharacterLibrary()
        // An unknown shape name draws nothing and leaves the box empty.
        val data = library.shape(look.shape) ?: return@Box
        val paths = remember(data) { ShapePaths(data) }
        val dark = isSystemInDarkTheme()
        val fill = look.color
        // The gradient coordinates are in the 100-unit shape space, because drawCharacter scales
        // the canvas before painting.
        val brush = remember(fill, library, dark) {
            if (fill == "aurora" && library.aurora.isNotEmpty())
                Brush.linearGradient(*library.aurora.toTypedArray(),
                    start = Offset(18f, 10f), end = Offset(78f, 92f))
            else SolidColor(library.ink(fill, dark))
        }
        // Pupils are skipped on flat shapes and on characters smaller than 24 dp.
        val pupils = size >= 24.dp && !data.flat
        Canvas(Modifier
            .fillMaxSize()
            .graphicsLayer {
                val pose = CharacterPose.at(motion, progress.value, blink.value)
                transformOrigin = TransformOrigin(0.5f, 0.84f)
                scaleX = pose.scaleX; scaleY = pose.scaleY; rotationZ = pose.rotation
                translationX = pose.offsetX * this.size.width
                translationY = pose.offsetY * this.size.height
            }
        ) {
            // The pose is computed again here because blink and eye direction change what is drawn
            // inside the canvas, not the layer transform.
            val pose = CharacterPose.at(motion, progress.value, blink.value)
            drawCharacter(paths, brush, pupils, pose.blink, pose.look)
        }
    }
}

private val EyeWhite = Color(0xFFFFFCF5)
private val Pupil = Color(0xFF2D2833)

private fun DrawScope.drawCharacter(
    paths: ShapePaths, fill: Brush, pupils: Boolean, blink: Float, eyeLook: Float,
) {
    // Shape data assumes a 100 by 100 box, and the smaller side sets the scale; a 240 by 200 px
    // canvas gives scale 2 and keeps the proportions.
    val scale = size.minDimension / 100f
    withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
        drawPath(paths.body, fill)
        // Flat shapes get only the body and plain white eyes, with no paint layers, shade or
        // highlight.
        if (!paths.flat) {
            for ((path, color, alpha) in paths.paints) drawPath(path, color, alpha)
            drawPath(paths.shade, Color.Black, 0.07f)
            paths.light?.let { drawPath(it, Color.White, 0.36f) }
        }
        // Each eye is moved to its centre and rotated, then squashed vertically by the blink
        // factor, so 0.5 halves its height.
        for (eye in paths.eyes) withTransform({
            translate(eye.x, eye.y)
            rotate(eye.angle, Offset.Zero)
            scale(1f, blink, pivot = Offset.Zero)
        }) {
            // A corner radius of half the width turns the centred rect into a pill.
            drawRoundRect(
                if (paths.flat) Color.White else EyeWhite,
                topLeft = Offset(-eye.w / 2f, -eye.h / 2f),
                size = Size(eye.w, eye.h),
                cornerRadius = CornerRadius(eye.w / 2f),
            )
            if (pupils) {
                // The pupil is 56% by 44% of the eye and is centred at x = w*(eyeLook+0.07); with
                // w = 10 and eyeLook 0 the centre is 0.7, so the left edge is -2.1.
                drawOval(
                    Pupil,
                    topLeft = Offset(eye.w * (eyeLook + 0.07f) - eye.w * 0.28f, eye.h * 0.05f - eye.h * 0.22f),
                    size = Size(eye.w * 0.56f, eye.h * 0.44f),
                )
            }
        }
    }
}

/**
 * Up to four characters arranged inside one square box.
 */
@Composable
fun GroupCharacter(
    members: List<Pair<String, Look>>,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Members past the fourth are dropped.
    val shown = members.take(4)
    // For size 90 dp with three members, side is 50 dp and gap is 40 dp.
    val side = when (shown.size) {
        0, 1 -> size
        2 -> size * 2f / 3f
        3 -> size * 5f / 9f
        else -> size / 2f
    }
    val gap = size - side
    // Two members sit on a diagonal, three form one top-centred and two bottom, four fill the
    // quadrants. Because gap equals size minus side, the members always reach the box edges.
    val positions = when (shown.size) {
        0, 1 -> listOf(0.dp to 0.dp)
        2 -> listOf(0.dp to 0.dp, gap to gap)
        3 -> listOf(gap / 2f to 0.dp, 0.dp to gap, gap to gap)
        else -> listOf(0.dp to 0.dp, gap to 0.dp, 0.dp to gap, gap to gap)
    }
    Box(modifier = modifier.size(size)) {
        // Each pair's string is used as the seed, so members animate independently of their looks.
        shown.forEachIndexed { index, (seed, look) ->
            val (x, y) = positions[index]
            BotCharacter(
                look = look, size = side, seed = seed,
                modifier = Modifier.offset(x, y),
            )
        }
    }
}
