package io.github.garnonor.octopbot.model

/** 文件格式大类：决定卡片徽章的底色（ARGB） */
enum class FileKind(val argb: Long) {
    Pdf(0xFFE5484D),
    Word(0xFF2F6FEB),
    Excel(0xFF1F9D55),
    PowerPoint(0xFFF2711C),
    Archive(0xFF8E4EC6),
    Other(0xFF8B8D98),
}
