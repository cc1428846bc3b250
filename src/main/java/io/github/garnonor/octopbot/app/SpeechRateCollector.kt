package io.github.garnonor.octopbot.app

import io.github.garnonor.octopbot.store.UserSettings
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the speaker's rate in step with the speech rate in the user settings. */
internal class SpeechRateCollector(private val model: AppViewModel) :
    FlowCollector<UserSettings> {
    /**
     * Applies the rate from every settings value the flow emits, including the first.
     */
    override suspend fun emit(settings: UserSettings) {
        model.speaker.setRate(settings.speechRate.rate)
    }
}
