package io.github.garnonor.octopbot.net

/** The own keys, with the key in use and the selected model. */
data class OwnKeyList(
    val keys: List<OwnKey>,
    val inUse: String?,
    val selectedModel: String?,
) {
    companion object {
        val empty = OwnKeyList(emptyList(), null, null)
    }
}
