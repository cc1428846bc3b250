package io.github.garnonor.octopbot.ui.settings

/**
 * Where the add flow is: choosing what kind to add, entering the key for it,
 * or done.
 */
internal enum class AddStep { Pick, Key, Done }
