package io.github.garnonor.octopbot.update

import java.io.File

/**
 * 应用内更新流程阶段机：检查与下载按阶段表达进度，失败携带原因。
 */
sealed interface UpdatePhase {
    /** 空闲：无更新或尚未检查。 */
    data object Idle : UpdatePhase
    /**
     * Check in progress; unlike the download phases, it carries no progress or file.
     */
    data object Checking : UpdatePhase
    /** 已是最新。 */
    data object UpToDate : UpdatePhase
    /** 检查失败。 */
    data object CheckFailed : UpdatePhase

    /** 下载中（0-100）。 */
    data class Downloading(val percent: Int) : UpdatePhase
    /** 下载完成，待交给系统安装器。 */
    data class Ready(val apk: File) : UpdatePhase
    /** 下载失败；[integrity] 表示是否为完整性校验失败。 */
    data class DownloadFailed(val integrity: Boolean) : UpdatePhase
}
