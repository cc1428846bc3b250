package io.github.garnonor.octopbot.ui.settings

/**
 * The notices the Device page can show, tagged so it can phrase them itself.
 */
enum class DeviceNotice { CalendarDenied, HealthDenied, HealthUnavailable, HealthUpdate }
