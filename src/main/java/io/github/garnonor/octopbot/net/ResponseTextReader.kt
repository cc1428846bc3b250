package io.github.garnonor.octopbot.net

import okhttp3.Response

internal class ResponseTextReader(private val response: Response) {
    /**
     * Buffers the whole body in memory and closes it, so call it only once per response.
     */
    suspend operator fun invoke(): String = response.body.string()
}
