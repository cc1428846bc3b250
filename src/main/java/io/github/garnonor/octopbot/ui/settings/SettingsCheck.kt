/*
 * Refreshes health permission and clears a device notice once the permission it reports as denied
 * has been granted.
 */
package io.github.garnonor.octopbot.ui.settings

import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.device.DeviceConnectors
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.settingsCheck(
    device: DeviceConnectors,
    healthPermitted: MutableState<Boolean>,
    deviceNotice: MutableState<DeviceNotice?>,
    calendarPermitted: MutableState<Boolean>,
) {
    healthPermitted.value = device.health.permitted()
    // Calendar permission is read as already stored, while health uses the value just fetched.
    if (
        (deviceNotice.value == DeviceNotice.CalendarDenied && calendarPermitted.value) ||
        (deviceNotice.value == DeviceNotice.HealthDenied && healthPermitted.value)
    ) deviceNotice.value = null
}
