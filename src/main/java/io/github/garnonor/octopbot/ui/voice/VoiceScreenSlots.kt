/*
 * Holds reusable composable lambdas for the voice screen: a close icon with a localized label, and
 * a sample rendering of the voice content built from fixed values.
 */
package io.github.garnonor.octopbot.ui.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.model.BotMotion
import io.github.garnonor.octopbot.model.BotProfile
import io.github.garnonor.octopbot.model.Look

object VoiceScreenSlots {
  /**
   * The string resource becomes the icon's content description, so screen readers announce it.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, stringResource(R.string.common_close))
  }

  /**
   * Renders the listening phase with a sample transcript, an empty reply, no notice, a level of
   * 0.4 and no-op callbacks.
   */
  val voiceContentPreview: @Composable () -> Unit = {
    val profile = BotProfile("chief", "Chief", look = Look.chief, isChief = true)
    VoiceContent(
      bot           = profile,
      phase         = VoicePhase.Listening,
      motion        = BotMotion.Searching,
      transcript    = "What's the weather like for a walk later?",
      reply         = "",
      notice        = null,
      level         = 0.4f,
      onTap         = {},
      onClose       = {},
    )
  }
}
