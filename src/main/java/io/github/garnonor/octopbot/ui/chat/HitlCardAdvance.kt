package io.github.garnonor.octopbot.ui.chat

import kotlinx.coroutines.delay

/** Waits briefly before advancing the card queue to the next card. */
internal suspend fun advanceAfterDelay(card: HitlCardState) {
    // If the caller is cancelled during this pause, next() is never called.
    delay(280)
    card.next()
}
