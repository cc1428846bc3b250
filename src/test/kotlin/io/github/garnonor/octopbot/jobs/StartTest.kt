/*
 * Starts the app via AppTest.launch, giving the onboarding account label the first screen should
 * show.
 */
package io.github.garnonor.octopbot.jobs

import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.R
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun signedOutStartShowsOnboarding() {
        launch(string(R.string.onboarding_lynxce_account))
    }
}
