package io.github.garnonor.octopbot.stubs

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.os.IInterface
import android.os.OutcomeReceiver
import java.time.Instant
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

/**
 * Stands in for Health Connect, which Robolectric lacks. On Android 14+ the connect-client library
 * (used by device/HealthConnector.kt) finds Health Connect as the platform system service
 * "healthconnect" and reads through android.health.connect.HealthConnectManager. [install] registers
 * that service, and this Robolectric shadow of HealthConnectManager (a test class names it in
 * `@Config(shadows = [HealthConnectStandIn::class])`) answers record reads and per-period aggregates
 * from the records it holds ([records]): steps, active calories, exercise sessions, heart rate,
 * resting heart rate, sleep sessions and weight. The library itself runs unchanged on top of it.
 *
 * Which health reads are granted is the app's permission grant ([grant]): the library reads it from
 * the package's requested-permission flags, which Robolectric's own grant does not set.
 */
@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class HealthConnectStandIn {

    @Implementation
    protected fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        val (from, until) = range((request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter!!)
        val found = records.filter { request.recordType.isInstance(it) && startOf(it) >= from && startOf(it) < until }
            .sortedBy { startOf(it) }
            .map { request.recordType.cast(it) }
        executor.execute { callback.onResult(ReadRecordsResponse(found, -1)) }
    }

    @Implementation
    protected fun <T> aggregateGroupByPeriod(
        request: AggregateRecordsRequest<T>,
        period: Period,
        executor: Executor,
        callback: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>,
    ) {
        val filter = request.timeRangeFilter as LocalTimeRangeFilter
        val zone = ZoneId.systemDefault()
        val slices = mutableListOf<AggregateRecordsGroupedByPeriodResponse<T>>()
        var start = filter.startTime!!
        while (start < filter.endTime!!) {
            val end = minOf(start.plus(period), filter.endTime!!)
            val from = start.atZone(zone).toInstant()
            val until = end.atZone(zone).toInstant()
            val inSlice = records.filter { startOf(it) >= from && startOf(it) < until }
            val results = request.aggregationTypes.mapNotNull { type ->
                aggregate(type, inSlice)?.let { value ->
                    type.aggregationTypeIdentifier to AggregateResult(value)
                        .setZoneOffset(zone.rules.getOffset(from))
                        .setDataOrigins(listOf(ORIGIN))
                }
            }.toMap<Int, AggregateResult<*>>()
            slices += AggregateRecordsGroupedByPeriodResponse(start, end, results)
            start = end
        }
        executor.execute { callback.onResult(slices) }
    }

    /** The value of [type] over [rows], or null when no record counts towards it. */
    private fun aggregate(type: AggregationType<*>, rows: List<Record>): Any? {
        fun <R> all(cls: Class<R>) = rows.filterIsInstance(cls).takeIf { it.isNotEmpty() }
        return when (type) {
            StepsRecord.STEPS_COUNT_TOTAL -> all(StepsRecord::class.java)?.sumOf { it.count }
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL ->
                all(ActiveCaloriesBurnedRecord::class.java)?.sumOf { it.energy.inCalories }?.let(Energy::fromCalories)
            ExerciseSessionRecord.EXERCISE_DURATION_TOTAL ->
                all(ExerciseSessionRecord::class.java)?.sumOf { it.endTime.toEpochMilli() - it.startTime.toEpochMilli() }
            HeartRateRecord.BPM_AVG ->
                all(HeartRateRecord::class.java)?.flatMap { it.samples }?.map { it.beatsPerMinute }?.average()?.toLong()
            RestingHeartRateRecord.BPM_AVG ->
                all(RestingHeartRateRecord::class.java)?.map { it.beatsPerMinute }?.average()?.toLong()
            else -> null
        }
    }

    companion object {
        private const val ORIGIN = "com.example.health.source"

        /** The health records on this "phone"; tests add to it, [install] empties it. */
        val records: MutableList<Record> = CopyOnWriteArrayList()

        /** Registers the "healthconnect" system service (before the app first asks for it). */
        fun install() {
            records.clear()
            ShadowServiceManager.addBinderService(
                "healthconnect", IHealthConnectService::class.java, object : IInterface { override fun asBinder() = null },
            )
            ShadowServiceManager.setServiceAvailability("healthconnect", true)
        }

        /**
         * Takes the service away again: the phone has no Health Connect. The registered services outlive a test,
         * and Robolectric's reset after it makes every service available again, so the service is removed.
         */
        fun uninstall() {
            val services = ShadowServiceManager::class.java.getDeclaredField("binderServices").apply { isAccessible = true }
            (services.get(null) as MutableMap<*, *>).remove("healthconnect")
        }

        /** Grants the app [permissions] (health reads among them), as the phone's permission screen does. */
        fun grant(context: Context, vararg permissions: String) {
            shadowOf(context.applicationContext as Application).grantPermissions(*permissions)
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            val requested = info.requestedPermissions.orEmpty()
            val flags = info.requestedPermissionsFlags ?: IntArray(requested.size)
            requested.forEachIndexed { i, name ->
                if (name in permissions) flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
            }
            info.requestedPermissionsFlags = flags
        }

        private fun metadata(): Metadata = Metadata.Builder().setId("record-${records.size + 1}")
            .setDataOrigin(DataOrigin.Builder().setPackageName(ORIGIN).build()).build()

        fun steps(start: Instant, end: Instant, count: Long) {
            records += StepsRecord.Builder(metadata(), start, end, count).build()
        }

        private fun startOf(record: Record): Instant = when (record) {
            is IntervalRecord -> record.startTime
            is InstantRecord -> record.time
            else -> Instant.EPOCH
        }

        private fun range(filter: TimeRangeFilter): Pair<Instant, Instant> = when (filter) {
            is TimeInstantRangeFilter -> (filter.startTime ?: Instant.MIN) to (filter.endTime ?: Instant.MAX)
            is LocalTimeRangeFilter -> ZoneId.systemDefault().let {
                filter.startTime!!.atZone(it).toInstant() to filter.endTime!!.atZone(it).toInstant()
            }
            else -> Instant.MIN to Instant.MAX
        }
    }
}
