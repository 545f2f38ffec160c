/*
 * Keeps a rolling history of location fixes from the GPS and network providers and, for a given
 * recording timestamp, returns the fix nearest in time. start checks permission and seeds the
 * history from each enabled provider's last known location. It then registers one listener on the
 * main looper for whichever of the two providers are enabled, and stop unregisters it. Both the
 * listener and the seeding feed recordFix, which appends under fixLock and trims fixes more than
 * an hour older than the newest one. snapshotForRecording reads that history under the same lock,
 * and shared hands out one process-wide instance.
 */
package com.garriria.clipper.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.math.abs

class RecordingLocationTracker(
    private val context: Context,
) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The same listener object is registered for every provider, so the single removeUpdates call
     * in stop unregisters all of them.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            recordFix(location)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) = Unit
    }

    /**
     * Guards both recentFixes and newestFixTimeMs, which are written from the main looper and from
     * start's caller thread, and read by snapshotForRecording.
     */
    private val fixLock = Any()
    private val recentFixes = ArrayDeque<Fix>()
    /**
     * Starts at Long.MIN_VALUE so the first fix always becomes the newest; it is raised before the
     * retention subtraction, so that subtraction never starts from MIN_VALUE.
     */
    private var newestFixTimeMs = Long.MIN_VALUE

    @Volatile
    private var started = false

    fun start() {
        // Further calls do nothing until stop clears the flag.
        if (started) return
        // Either fine or coarse permission is enough; without both, started stays false so a later
        // start can try again.
        if (!hasLocationPermission()) {
            Log.w(TAG, "Location permission is missing; recording locations will not be captured")
            return
        }

        started = true
        // Seeding before registering lets a snapshot taken right after start use a cached fix, if
        // it lies within 30 s of the recording time.
        seedLastKnownLocation(LocationManager.GPS_PROVIDER)
        seedLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter(::isProviderEnabled)
        providers.forEach { provider ->
            try {
                // With a minimum distance of 0, updates are limited only by the 1-second interval,
                // and callbacks always arrive on the main looper.
                locationManager.requestLocationUpdates(
                    provider,
                    LOCATION_UPDATE_INTERVAL_MS,
                    LOCATION_UPDATE_MIN_DISTANCE_METERS,
                    listener,
                    Looper.getMainLooper(),
                )
                Log.d(TAG, "Started recording location updates from $provider")
            } catch (error: RuntimeException) {
                Log.w(TAG, "Unable to start location updates from $provider", error)
            }
        }
    }

    fun stop() {
        // History is not cleared, so snapshots after stop can still use fixes gathered earlier.
        started = false
        try {
            locationManager.removeUpdates(listener)
        } catch (error: RuntimeException) {
            Log.w(TAG, "Unable to stop location updates", error)
        }
    }

    fun snapshotForRecording(recordedAtEpochMillis: Long): RecordingLocation? {
        // Example: with fixes at 1000 and 40000 and a recording at 35000, the distances are 34000
        // and 5000, so the second fix wins; with only the first fix, 34000 exceeds 30000 and null
        // is returned.
        val fix = synchronized(fixLock) {
            nearestFixWithinAge(
                fixes = recentFixes,
                targetMs = recordedAtEpochMillis,
                maxAgeMs = MAX_RECORDING_LOCATION_AGE_MS,
            )
        }
        if (fix == null) {
            Log.w(TAG, "No recording location fix within ${MAX_RECORDING_LOCATION_AGE_MS}ms of $recordedAtEpochMillis")
            return null
        }

        // capturedAt is the requested recording time, while fixTime is the fix's own time, and the
        // two can differ by up to 30 s either way.
        return RecordingLocation(
            latitude = fix.latitude,
            longitude = fix.longitude,
            accuracyMeters = fix.accuracyMeters,
            altitudeMeters = fix.altitudeMeters,
            bearingDegrees = fix.bearingDegrees,
            speedMetersPerSecond = fix.speedMetersPerSecond,
            provider = fix.provider,
            fixTimeEpochMillis = fix.timeEpochMillis,
            capturedAtEpochMillis = recordedAtEpochMillis,
        )
    }

    private fun recordFix(location: Location) {
        val fix = Fix(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy,
            altitudeMeters = if (location.hasAltitude()) location.altitude else null,
            bearingDegrees = if (location.hasBearing()) location.bearing else null,
            speedMetersPerSecond = if (location.hasSpeed()) location.speed else null,
            provider = location.provider,
            timeEpochMillis = location.time,
        )

        synchronized(fixLock) {
            // Fixes are kept in arrival order, not time order.
            recentFixes.addLast(fix)
            if (fix.timeEpochMillis > newestFixTimeMs) {
                newestFixTimeMs = fix.timeEpochMillis
            }
            // Drop fixes older than the retention window, measured from the newest fix seen.
            val oldestRetainedTimeMs = newestFixTimeMs - LOCATION_HISTORY_RETENTION_MS
            // Only the head is checked, so a stale fix behind a newer one stays until it reaches
            // the front. With the newest fix at 7,200,000 ms, the cutoff is 3,600,000.
            while (recentFixes.isNotEmpty() && recentFixes.first().timeEpochMillis < oldestRetainedTimeMs) {
                recentFixes.removeFirst()
            }
        }
    }

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun seedLastKnownLocation(provider: String) {
        if (!isProviderEnabled(provider)) return

        try {
            // A null last-known location records nothing.
            locationManager.getLastKnownLocation(provider)?.let(::recordFix)
        } catch (error: RuntimeException) {
            Log.w(TAG, "Unable to read last known location from $provider", error)
        }
    }

    /**
     * Any failure counts as disabled, so start and seeding skip that provider.
     */
    private fun isProviderEnabled(provider: String): Boolean {
        return try {
            locationManager.isProviderEnabled(provider)
        } catch (error: RuntimeException) {
            Log.w(TAG, "Unable to check location provider $provider", error)
            false
        }
    }

    /**
     * A plain copy of the Location fields, so the history holds no Location objects.
     */
    data class Fix(
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Float,
        val altitudeMeters: Double?,
        val bearingDegrees: Float?,
        val speedMetersPerSecond: Float?,
        val provider: String?,
        val timeEpochMillis: Long,
    )

    companion object {
        private const val TAG = "RecordingLocationTracker"
        private const val LOCATION_UPDATE_INTERVAL_MS = 1_000L
        private const val LOCATION_UPDATE_MIN_DISTANCE_METERS = 0f
        private const val MAX_RECORDING_LOCATION_AGE_MS = 30_000L
        /**
         * One hour, measured from the newest fix time rather than from the wall clock.
         */
        private const val LOCATION_HISTORY_RETENTION_MS = 60 * 60 * 1_000L

        @Volatile
        private var sharedInstance: RecordingLocationTracker? = null

        /**
         * Uses the application context so the singleton does not keep an activity alive. Context
         * arguments after the first creation are ignored.
         */
        fun shared(context: Context): RecordingLocationTracker {
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: RecordingLocationTracker(context.applicationContext).also {
                    sharedInstance = it
                }
            }
        }

        // Picks the fix closest in time to the target (ties go to the more accurate one),
        // and only returns it if it lies within maxAgeMs of the target.
        internal fun nearestFixWithinAge(
            fixes: Collection<Fix>,
            targetMs: Long,
            maxAgeMs: Long,
        ): Fix? {
            // Returns null for an empty collection. For target 10000, fixes at 9000 with accuracy
            // 20 and at 11000 with accuracy 5 are equally near, so the second is chosen. On a full
            // tie, the earlier fix in iteration order is kept.
            val nearestFix = fixes.minWithOrNull(
                compareBy<Fix> { abs(it.timeEpochMillis - targetMs) }
                    .thenBy { it.accuracyMeters },
            )
            // The age bound is inclusive, so a fix exactly maxAgeMs away is still returned.
            return nearestFix?.takeIf { abs(it.timeEpochMillis - targetMs) <= maxAgeMs }
        }
    }
}
