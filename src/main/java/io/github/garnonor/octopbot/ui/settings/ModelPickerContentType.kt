/*
 * Adapts a per-entry content type function to lazy list index lookups via items.
 */
package io.github.garnonor.octopbot.ui.settings

import io.github.garnonor.octopbot.model.ModelOption

internal class ModelPickerContentType(
    private val contentType: (ModelOption?) -> Any?,
    private val items: List<ModelOption?>,
) : (Int) -> Any? by { contentType(items[it]) }
