package io.github.garnonor.octopbot.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.update.ApkInstaller
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

/**
 * Installs each emitted APK at once when allowed; otherwise only the latest file is kept, since
 * each new one overwrites waiting.
 */
internal class InstallUpdatesCollector(
    private val context: Context,
    private val waiting: MutableState<File?>,
    private val explain: MutableState<Boolean>,
) : FlowCollector<File> {
    override suspend fun emit(value: File) {
        // Checked on every emit, so a permission granted later applies to the next file.
        if (ApkInstaller.canInstall(context)) {
            installUpdate(context, value)
        } else {
            // No permission yet — remember the file and explain.
            waiting.value = value
            explain.value = true
        }
    }
}
