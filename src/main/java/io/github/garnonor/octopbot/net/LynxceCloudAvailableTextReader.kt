package io.github.garnonor.octopbot.net

import okhttp3.Response

internal class LynxceCloudAvailableTextReader(private val response: Response) {
    /**
     * Reads the entire body into one string and closes it; the response can't be read again.
     */
    suspend operator fun invoke(): String = response.body.string()
}
