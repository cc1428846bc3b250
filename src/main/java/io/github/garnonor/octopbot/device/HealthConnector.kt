/*
 * Turns a JSON argument object into a per-day JSON summary of Health Connect readings for the last
 * 1 to 30 local days. Metric ties each caller-facing key to a record type, its read permission and
 * a unit. summary keeps only requested keys whose permission is granted and pre-creates one row
 * per day in a date-sorted map. It fills the rows from a single grouped aggregate request, plus
 * separate record reads for sleep and weight, and serializes only the allowed metrics. Both
 * granted and summary check SDK availability before touching the lazily created client.
 */
package io.github.garnonor.octopbot.device

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import io.github.garnonor.octopbot.net.arr
import io.github.garnonor.octopbot.net.asString
import io.github.garnonor.octopbot.net.long
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.roundToLong
import kotlin.reflect.KClass
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Reads daily summaries out of Health Connect.
 */
class HealthConnector(private val context: Context) {

    /**
     * Each key is both the string accepted in the "metrics" argument and the field name written
     * per day, and its unit is reported under "units".
     */
    private enum class Metric(
        val key: String,
        val record: KClass<out Record>,
        val unit: String,
    ) {
        Steps("steps", StepsRecord::class, "count"),
        ActiveEnergy("active_energy", ActiveCaloriesBurnedRecord::class, "kcal"),
        ExerciseMinutes("exercise_minutes", ExerciseSessionRecord::class, "min"),
        SleepHours("sleep_hours", SleepSessionRecord::class, "h"),
        HeartRate("heart_rate", HeartRateRecord::class, "bpm"),
        RestingHeartRate("resting_heart_rate", RestingHeartRateRecord::class, "bpm"),
        Weight("weight", WeightRecord::class, "kg"),

        ;

        /**
         * Computed on each access from the record class, so it always matches the record type used
         * for reading.
         */
        val permission: String get() = HealthPermission.getReadPermission(record)
    }

    /**
     * One read permission per metric, suitable for a permission request covering all seven
     * metrics.
     */
    val permissions: Set<String> = Metric.entries.map { it.permission }.toSet()

    /**
     * Created on first use, which in this class only happens after an availability check has
     * passed.
     */
    private val client by lazy { HealthConnectClient.getOrCreate(context) }

    fun status(): Int = HealthConnectClient.getSdkStatus(context)

    val available: Boolean
        get() = status() == HealthConnectClient.SDK_AVAILABLE

    /** The health read permissions currently granted to this app. */
    suspend fun granted(): Set<String> {
        if (!available) return emptySet()
        // Any failure from the permission controller is treated as nothing granted, so permitted
        // returns false and summary reports the metrics as not allowed.
        return runCatching { client.permissionController.getGrantedPermissions() }
            .getOrDefault(emptySet())
    }

    /** True when the user has allowed at least one health read. */
    suspend fun permitted(): Boolean = granted().any { it in permissions }

    suspend fun summary(args: JsonObject, zone: ZoneId): JsonObject {
        if (!available) return DeviceCatalog.error("Health Connect is not available on this phone.")

        // Non-string entries and unknown keys are dropped silently and duplicates are removed.
        // First-appearance order is kept, and that order sets the field order in "units" and in
        // each day.
        val requested = args.arr("metrics")
            ?.mapNotNull { it.asString() }
            ?.mapNotNull { key -> Metric.entries.firstOrNull { it.key == key } }
            ?.distinct()
            .orEmpty()
        // A missing or non-array "metrics" value also ends up as an empty list here.
        if (requested.isEmpty()) return DeviceCatalog.error("Pass at least one known metric.")

        val grantedNow = granted()
        val allowed = requested.filter { it.permission in grantedNow }
        if (allowed.isEmpty()) {
            return DeviceCatalog.error("The user has not allowed reading these health metrics.")
        }

        // Defaults to 7 and is clamped, so 0 becomes 1 and 45 becomes 30.
        val days = (args.long("days") ?: 7L).coerceIn(1L, 30L).toInt()
        val today = LocalDate.now(zone)
        // The window includes today, so days = 7 starts six days back and yields seven buckets.
        val first = today.minusDays(days - 1L)
        // date -> metric key -> value for that local day
        val buckets = sortedMapOf<LocalDate, MutableMap<String, JsonElement>>()
        // Every day gets a row up front, so days without data still appear in the output with only
        // their date.
        for (offset in 0 until days) buckets[first.plusDays(offset.toLong())] = linkedMapOf()

        // Aggregate the per-day metrics in one request.
        val totals = buildMap<Metric, AggregateMetric<*>> {
            // Sleep and weight are absent here because they are computed from individual records
            // below.
            if (Metric.Steps in allowed) put(Metric.Steps, StepsRecord.COUNT_TOTAL)
            if (Metric.ActiveEnergy in allowed) put(Metric.ActiveEnergy, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
            if (Metric.ExerciseMinutes in allowed) put(Metric.ExerciseMinutes, ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)
            if (Metric.HeartRate in allowed) put(Metric.HeartRate, HeartRateRecord.BPM_AVG)
            if (Metric.RestingHeartRate in allowed) put(Metric.RestingHeartRate, RestingHeartRateRecord.BPM_AVG)
        }
        if (totals.isNotEmpty()) {
            // The bounds are local date-times without a zone, unlike the zoned bounds used for the
            // record reads below.
            val response = client.aggregateGroupByPeriod(
                AggregateGroupByPeriodRequest(
                    metrics = totals.values.toSet(),
                    timeRangeFilter = TimeRangeFilter.between(
                        first.atStartOfDay(),
                        today.plusDays(1).atStartOfDay(),
                    ),
                    timeRangeSlicer = Period.ofDays(1),
                ),
            )
            for (bucket in response) {
                // Buckets whose start date is not one of the prepared days are ignored.
                val row = buckets[bucket.startTime.toLocalDate()] ?: continue
                for ((metric, aggregate) in totals) {
                    // The steps count and the heart-rate averages arrive as Long values. Exercise
                    // duration is truncated to whole minutes, and energy is rounded to whole kcal.
                    // A metric missing from a bucket gives null, which leaves its key unset for
                    // that day.
                    val numeric: Long? = when (val value = bucket.result[aggregate]) {
                        is Long -> value
                        is Duration -> value.toMinutes()
                        is Energy -> value.inKilocalories.roundToLong()
                        else -> null
                    }
                    if (numeric != null) row[metric.key] = JsonPrimitive(numeric)
                }
            }
        }

        // Sleep sessions are attributed to the day they ended.
        if (Metric.SleepHours in allowed) {
            val byDay = mutableMapOf<LocalDate, Duration>()
            // The read starts one day early so that a session beginning the evening before the
            // first day and ending on it is included. Sessions ending before the first day find no
            // bucket and are dropped at the write below.
            for (session in read(
                SleepSessionRecord::class,
                first.minusDays(1).atStartOfDay(zone),
                today.plusDays(1).atStartOfDay(zone),
            )) {
                val day = session.endTime.atZone(zone).toLocalDate()
                // Several sessions ending on the same day are summed, so a 6 h night plus a 1.5 h
                // nap gives 7.5 h.
                byDay[day] = (byDay[day] ?: Duration.ZERO).plus(
                    Duration.between(session.startTime, session.endTime),
                )
            }
            for ((day, slept) in byDay) {
                // Whole minutes are converted to hours and rounded to one decimal: 455 minutes
                // gives 7.583, which is written as 7.6.
                buckets[day]?.set(Metric.SleepHours.key, JsonPrimitive(rounded(slept.toMinutes() / 60.0)))
            }
        }

        // Weight: the most recent reading of each day.
        if (Metric.Weight in allowed) {
            val readings = read(
                WeightRecord::class,
                first.atStartOfDay(zone),
                today.plusDays(1).atStartOfDay(zone),
            )
            // Readings are grouped by their local date in the given zone, and the latest reading
            // of each group wins.
            for ((day, sameDay) in readings.groupBy { it.time.atZone(zone).toLocalDate() }) {
                val latest = sameDay.maxByOrNull { it.time } ?: continue
                buckets[day]?.set(Metric.Weight.key, JsonPrimitive(rounded(latest.weight.inKilograms)))
            }
        }

        return buildJsonObject {
            put("from", first.toString())
            put("to", today.toString())
            putJsonObject("units") {
                for (metric in allowed) put(metric.key, metric.unit)
            }
            putJsonArray("days") {
                for ((day, row) in buckets) {
                    addJsonObject {
                        put("date", day.toString())
                        // Only metrics that have a value for this day are written, in the same
                        // order as "units".
                        for (metric in allowed) row[metric.key]?.let { put(metric.key, it) }
                    }
                }
            }
        }
    }

    /** Read every record in the window, following pagination with a safety cap. */
    private suspend fun <T : Record> read(
        type: KClass<T>,
        start: ZonedDateTime,
        end: ZonedDateTime,
    ): List<T> {
        val records = mutableListOf<T>()
        var token: String? = null
        // The loop continues while the response returns a page token and fewer than 5000 records
        // have been collected. The cap is checked after each page is appended, so the result can
        // exceed 5000 by up to one page.
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = type,
                    timeRangeFilter = TimeRangeFilter.between(start.toInstant(), end.toInstant()),
                    pageToken = token,
                ),
            )
            records += response.records
            token = response.pageToken
        } while (token != null && records.size < 5_000)
        return records
    }

    /**
     * Scales by ten, rounds half up with Math.round, then scales back, so 7.25 becomes 72.5,
     * rounds to 73, and returns 7.3.
     */
    private fun rounded(value: Double): Double = Math.round(value * 10.0) / 10.0
}
