package io.github.garnonor.octopbot.net

import io.github.garnonor.octopbot.device.DeviceToolbox

/**
 * Adapts DeviceToolbox.label to a (String) -> String value; each call delegates and nothing is
 * cached.
 */
private class DeviceLabelFunction(
    private val toolbox: DeviceToolbox,
) : (String) -> String {
    override fun invoke(name: String): String = toolbox.label(name)
}
