package io.github.garnonor.octopbot.ui.chat

/**
 * Returns only when cloudFloat.run() returns.
 */
internal suspend fun runCloudFloat(cloudFloat: CloudFloatState) {
    cloudFloat.run()
}
