package io.github.garnonor.octopbot.device

/** Device capabilities, each identified by a stable key. */
enum class DeviceCapability(val key: String) {
    Health("health"),
    Calendar("calendar"),
    Reminders("reminders");

    companion object {
        /**
         * A null or unknown key yields null rather than throwing.
         */
        fun of(key: String?): DeviceCapability? = entries.firstOrNull { it.key == key }
    }
}
