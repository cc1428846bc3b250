package io.github.garnonor.octopbot.net

import okhttp3.Response

internal class DownloadResponseTextReader(
    private val response: Response
) {
    /**
     * Consumes and closes the body, so a second read of this response fails.
     */
    suspend operator fun invoke(): String {
        return response.body.string()
    }
}
