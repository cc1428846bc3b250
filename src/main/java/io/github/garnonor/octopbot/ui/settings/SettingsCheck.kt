package io.github.garnonor.octopbot.ui.settings

import androidx.compose.runtime.MutableState
import io.github.garnonor.octopbot.device.DeviceConnectors
import kotlinx.coroutines.CoroutineScope

private class SettingsCheck(
    private val device: DeviceConnectors,
    private val healthPermitted: MutableState<Boolean>,
    private val deviceNotice: MutableState<DeviceNotice?>,
    private val calendarPermitted: MutableState<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Re-reads health permission before checking, so a stale denial notice is cleared once the
     * matching permission is granted; calendarPermitted is used as already held.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val health = device.health
        healthPermitted.value = health.permitted()
        if (
            (deviceNotice.value == DeviceNotice.CalendarDenied && calendarPermitted.value) ||
            (deviceNotice.value == DeviceNotice.HealthDenied && healthPermitted.value)
        ) deviceNotice.value = null
    }
}
