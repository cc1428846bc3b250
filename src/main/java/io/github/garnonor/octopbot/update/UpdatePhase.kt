package io.github.garnonor.octopbot.update

import java.io.File

/**
 * The phases of the in-app update flow: checking and downloading show their progress as phases,
 * and a failure carries its cause.
 */
sealed interface UpdatePhase {
    /** Idle: no update, or not checked yet. */
    data object Idle : UpdatePhase
    /**
     * Check in progress; unlike the download phases, it carries no progress or file.
     */
    data object Checking : UpdatePhase
    /** Already up to date. */
    data object UpToDate : UpdatePhase
    /** The check failed. */
    data object CheckFailed : UpdatePhase

    /** Downloading (0-100). */
    data class Downloading(val percent: Int) : UpdatePhase
    /** Downloaded, waiting to be handed to the system installer. */
    data class Ready(val apk: File) : UpdatePhase
    /** The download failed; [integrity] tells whether an integrity check failed. */
    data class DownloadFailed(val integrity: Boolean) : UpdatePhase
}
