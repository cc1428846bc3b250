package io.github.garnonor.octopbot.device

import android.content.Context
import io.github.garnonor.octopbot.R
import io.github.garnonor.octopbot.app.AppLocale
import io.github.garnonor.octopbot.store.AppStore
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * The phone connectors wired together behind [DeviceToolbox], built
 * from the catalog bundled in the app's assets.
 *
 * A call is re-checked against the connector switches before it runs.
 */
class DeviceConnectors(
    private val context: Context,
    private val store: AppStore,
) : DeviceToolbox {
    val health = HealthConnector(context)
    val calendar = CalendarConnector(context)

    /**
     * The capabilities that are offered to the model right now: the
     * human switched them on AND this phone holds the permission.
     *
     * With the switch off, the device must not act, however
     * permissions are granted.
     */
    suspend fun active(): Set<DeviceCapability> {
        // Takes the settings as they are now, so each call sees the latest switches.
        val settings = store.settings.first()

        val on = mutableSetOf<DeviceCapability>()
        // The switch is checked first, so permitted() is only asked when the connector is switched
        // on.
        if (settings.deviceHealth && health.permitted()) on += DeviceCapability.Health
        if (settings.deviceCalendar && calendar.permitted()) on += DeviceCapability.Calendar

        return on
    }

    /**
     * The catalog the app ships with, read once from the assets.
     *
     * A catalog that fails to read or parse is an empty list, not a
     * crash.
     */
    private val catalog: List<DeviceTool> by lazy {
        // Covers a missing or unreadable asset. mapCatching also turns a throwing parse into an
        // empty list. Being lazy, the result is fixed for this object's lifetime.
        runCatching {
            context.assets.open(CATALOG_ASSET).bufferedReader().use { it.readText() }
        }.mapCatching { DeviceCatalog.parse(it) }
            .getOrDefault(emptyList())
    }

    override suspend fun offered(): List<DeviceTool> =
        DeviceCatalog.offered(catalog, active())

    /**
     * Looks up the whole catalog, not only active tools, so callers must still gate on active().
     */
    override fun tool(name: String): DeviceTool? = catalog.find { it.name == name }

    override fun label(name: String): String {
        val res = AppLocale.resources(context)
        // An unlisted name is shown as the raw tool name.
        return when (name) {
            "device_health_summary" -> res.getString(R.string.device_tool_health_summary)
            "device_calendar_events" -> res.getString(R.string.device_tool_calendar_events)
            "device_calendar_create_event" -> res.getString(R.string.device_tool_calendar_create)
            "device_calendar_update_event" -> res.getString(R.string.device_tool_calendar_update)
            else -> name
        }
    }

    override suspend fun run(name: String, args: JsonObject): JsonObject {
        val tool = tool(name)
            ?: return DeviceCatalog.error("$name is not available on this phone.")

        // A connector may have been switched off after the call was
        // already announced: the gate is checked again here.
        if (tool.capability !in active()) {
            return DeviceCatalog.error("The user has turned this connector off on the phone.")
        }

        // The zone is read per call, so a changed phone time zone applies at once.
        val zone = ZoneId.systemDefault()
        return try {
            // Connector work leaves the caller's dispatcher for IO.
            withContext(Dispatchers.IO) {
                // A catalog tool with no branch here gets the same error as an unknown name.
                when (name) {
                    "device_health_summary" -> health.summary(args, zone)
                    "device_calendar_events" -> calendar.events(args, zone)
                    "device_calendar_create_event" -> calendar.create(args, zone)
                    "device_calendar_update_event" -> calendar.update(args, zone)
                    else -> DeviceCatalog.error("$name is not available on this phone.")
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of returning an error
            // object.
            throw cancelled
        } catch (failure: Throwable) {
            // Any other failure is reported to the model as an error object.
            DeviceCatalog.error(failure.message ?: failure.javaClass.simpleName)
        }
    }

    private companion object {
        const val CATALOG_ASSET = "device_tools.json"
    }
}
