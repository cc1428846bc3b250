/*
 * Draws a full-screen splash: a fixed-size image centred in a box that fills the screen, and a
 * title plus tagline column that fades in and slides up once when first shown. One Animatable
 * running from 0 to 1 drives both the column's alpha and its vertical shift, read inside
 * graphicsLayer so the changing value is applied in the layer block. Colours come from
 * LocalPalette, which the preview supplies by wrapping the screen in OctopTheme.
 */
package io.github.garnonor.octopbot.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import io.github.garnonor.octopbot.ui.theme.OctopTheme

/** Size of the splash art. */
private val ArtSize = 288.dp

/**
 * Loading screen.
 *
 * The image sits **centred on the X and Y axes** (the main focus). The text comes in
 * **below** the image, with translate/alpha (fade-in).
 */
@Composable
fun LaunchScreen() {
    val palette = LocalPalette.current

    // remember keeps the same Animatable across recompositions; starting at 0 leaves the column
    // invisible and shifted down until the effect runs.
    val fadeIn = remember { Animatable(0f) }

    // Keyed on Unit, the effect starts once when the screen enters composition and is not
    // restarted by recomposition; it waits 120 ms, then animates over 450 ms.
    LaunchedEffect(Unit) {
        fadeIn.animateTo(1f, animationSpec = tween(durationMillis = 450, delayMillis = 120))
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background),
    ) {
        Image(
            painter = painterResource(id = R.drawable.splash_art),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .size(ArtSize),
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = maxHeight / 2 + 104.dp) // below the image
                .padding(horizontal = 32.dp)
                .graphicsLayer {
                    alpha = fadeIn.value
                    // At value 0 the column sits 8.dp lower, at 0.5 it sits 4.dp lower, and at 1
                    // it rests at its laid-out place; toPx works because the layer scope carries
                    // screen density.
                    translationY = (1f - fadeIn.value) * 8.dp.toPx()
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Octop Bot",
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontSize = 30.sp,
                    fontWeight = FontWeight.ExtraBold,
                ),
                color = palette.text,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.onboarding_tagline),
                style = MaterialTheme.typography.bodyLarge,
                color = palette.secondary,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun LaunchPreview() {
    // Forces the dark palette so the preview shows the dark colours.
    OctopTheme(dark = true) {
        LaunchScreen()
    }
}
