/*
 * Turns a per-entry key function into an index key by applying it to items at that index.
 */
package io.github.garnonor.octopbot.ui.settings

import io.github.garnonor.octopbot.model.ModelOption

internal class ModelPickerKey(
    private val key: (ModelOption?) -> Any,
    private val items: List<ModelOption?>,
) : (Int) -> Any by { items[it].let(key) }
