package io.github.garnonor.octopbot.app

internal class ClearLocalCacheJob(private val model: AppViewModel) {
    fun run() {
        // listFiles() returns null when the directory can't be listed, so nothing is deleted then;
        // cacheDir itself is kept.
        model.app.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
