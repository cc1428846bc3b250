/*
 * Shows a scrollable, edge-to-edge screen with a title, an explanatory paragraph and a close
 * button, colored from the app palette inside OctopTheme.
 */
package io.github.garnonor.octopbot.device

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.ui.theme.LocalPalette
import io.github.garnonor.octopbot.ui.theme.OctopTheme

/**
 * Screen that explains to the user what the health permissions are used for.
 * No health data is read here — only the explanation.
 */
class HealthRationaleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // With edge-to-edge enabled the window draws under the system bars, which is why the
        // column below needs safeDrawingPadding to keep its text clear of them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            OctopTheme {
                val palette = LocalPalette.current
                // Modifier order matters: the background comes before safeDrawingPadding so it
                // fills behind the bars, the insets come before verticalScroll so the scroll area
                // stays inside them, and the 24 dp padding comes last so it scrolls with the
                // content.
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(palette.background)
                            .safeDrawingPadding()
                            .verticalScroll(rememberScrollState())
                            .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Title and body text are resolved through stringResource, so they follow the
                    // current locale.
                    Text(
                        text = stringResource(R.string.health_rationale_title),
                        style = MaterialTheme.typography.headlineSmall,
                        color = palette.text,
                    )
                    // The 16 dp top padding separates the body from the title, and the palette's
                    // secondary color sets it apart from the title's text color.
                    Text(
                        modifier = Modifier.padding(top = 16.dp),
                        text = stringResource(R.string.health_rationale_text),
                        style = MaterialTheme.typography.bodyLarge,
                        color = palette.secondary,
                    )
                    // Clicking calls finish, which closes this screen; the button's inner content
                    // is supplied by HealthRationaleSlots.
                    TextButton(
                        modifier = Modifier.padding(top = 16.dp),
                        onClick = ::finish,
                        content = HealthRationaleSlots.closeButtonContent,
                    )
                }
            }
        }
    }
}
