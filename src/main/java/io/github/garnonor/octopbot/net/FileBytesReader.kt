package io.github.garnonor.octopbot.net

import okhttp3.Response

internal class FileBytesReader(private val response: Response) {
    /**
     * Loads the full body into memory and closes it; this is single use.
     */
    suspend operator fun invoke(): ByteArray = response.body.bytes()
}
