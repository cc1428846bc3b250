package io.github.garnonor.octopbot.net

import java.io.File
import java.io.FileOutputStream
import okhttp3.Response

internal class DownloadToFileWriter(
    private val target: File,
    private val response: Response
) {
    suspend operator fun invoke() {
        // Write into a sibling ".part" file first, then move it onto the target.
        val temp = File(target.parentFile, "${target.name}.part")
        // Both streams close before the rename, even when copying throws.
        FileOutputStream(temp).use { out ->
            response.body.byteStream().use { it.copyTo(out) }
        }
        // renameTo returns false instead of throwing, so failure is checked here.
        if (!temp.renameTo(target)) throw ApiException.network()
    }
}
