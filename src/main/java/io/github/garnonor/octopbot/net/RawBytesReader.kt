package io.github.garnonor.octopbot.net

import okhttp3.Response

internal class RawBytesReader(private val response: Response) {
    /**
     * Reads every body byte into one array and closes the body afterwards.
     */
    suspend operator fun invoke(): ByteArray = response.body.bytes()
}
