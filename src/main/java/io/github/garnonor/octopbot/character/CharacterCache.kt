package io.github.garnonor.octopbot.character

/**
 * Process-lifetime cache for the decoded [CharacterLibrary]; once set, later readers get the
 * library synchronously instead of parsing the packs again.
 */
internal object CharacterCache {
    @Volatile var library: CharacterLibrary? = null
}
