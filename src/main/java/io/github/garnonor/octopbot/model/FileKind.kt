package io.github.garnonor.octopbot.model

/** A file format's broad kind, which decides the background color (ARGB) of the card's badge. */
enum class FileKind(val argb: Long) {
    Pdf(0xFFE5484D),
    Word(0xFF2F6FEB),
    Excel(0xFF1F9D55),
    PowerPoint(0xFFF2711C),
    Archive(0xFF8E4EC6),
    Other(0xFF8B8D98),
}
