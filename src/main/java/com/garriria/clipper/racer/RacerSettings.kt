package com.garriria.clipper.racer

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Tunable thresholds for the racer detector (see [RacerDetector]). The
 * defaults are starting values.
 */
class RacerSettings (
@Volatile var cellDiffThreshold: Int = DEFAULT_CELL_DIFF_THRESHOLD,
@Volatile var minAreaFraction: Float = DEFAULT_MIN_AREA_FRACTION,
@Volatile var minTravelFraction: Float = DEFAULT_MIN_TRAVEL_FRACTION,
@Volatile var minGrowthRatio: Float = DEFAULT_MIN_GROWTH_RATIO)         {

    /** Persist the current values to shared preferences. */
    fun save(context: Context) {
        // The KTX edit() applies asynchronously by default; a read right after save may still see
        // old values.
        context.prefs().edit {
            putInt(KEY_CELL_DIFF, cellDiffThreshold)
            putFloat(KEY_MIN_AREA, minAreaFraction)
            putFloat(KEY_MIN_TRAVEL, minTravelFraction)
            putFloat(KEY_MIN_GROWTH, minGrowthRatio)
        }
    }

    /** Reset to factory defaults (in memory only — call [save] to persist). */
    fun resetToDefaults() {
        // Each field is written separately, so a concurrent reader can see a mix of old and
        // default values.
        cellDiffThreshold = DEFAULT_CELL_DIFF_THRESHOLD
        minAreaFraction = DEFAULT_MIN_AREA_FRACTION
        minTravelFraction = DEFAULT_MIN_TRAVEL_FRACTION
        minGrowthRatio = DEFAULT_MIN_GROWTH_RATIO
    }

    companion object {
        /**
         * These keys are persisted; renaming one makes load fall back to its default.
         */
        private const val PREFS = "racer_settings"
        private const val KEY_CELL_DIFF = "cell_diff_threshold"
        private const val KEY_MIN_AREA = "min_area_fraction"
        private const val KEY_MIN_TRAVEL = "min_travel_fraction"
        private const val KEY_MIN_GROWTH = "min_growth_ratio"

        /** Cell difference threshold range: 4..45. */
        const val CELL_DIFF_MIN = 4
        const val CELL_DIFF_MAX = 45
        const val DEFAULT_CELL_DIFF_THRESHOLD = 14

        /** 0.0005..0.02 as a fraction of frame area. */
        const val MIN_AREA_MIN = 0.0005f
        /**
         * At 1920x1080 the default 0.0015 is about 3110 pixels.
         */
        const val MIN_AREA_MAX = 0.02f
        const val DEFAULT_MIN_AREA_FRACTION = 0.0015f

        /** Minimum travel fraction range: 0.02..0.30. */
        const val MIN_TRAVEL_MIN = 0.02f
        const val MIN_TRAVEL_MAX = 0.30f
        const val DEFAULT_MIN_TRAVEL_FRACTION = 0.08f

        /** Minimum growth ratio range: 1.1..3.0. */
        const val MIN_GROWTH_MIN = 1.1f
        const val MIN_GROWTH_MAX = 3.0f
        const val DEFAULT_MIN_GROWTH_RATIO = 1.35f

        /** Load from shared preferences; defaults for anything not yet persisted. */
        fun load(context: Context): RacerSettings {
            // Stored values are returned as-is; the MIN/MAX ranges are not applied here.
            val p = context.prefs()
            return RacerSettings(
                cellDiffThreshold = p.getInt(KEY_CELL_DIFF, DEFAULT_CELL_DIFF_THRESHOLD),
                minAreaFraction = p.getFloat(KEY_MIN_AREA, DEFAULT_MIN_AREA_FRACTION),
                minTravelFraction = p.getFloat(KEY_MIN_TRAVEL, DEFAULT_MIN_TRAVEL_FRACTION),
                minGrowthRatio = p.getFloat(KEY_MIN_GROWTH, DEFAULT_MIN_GROWTH_RATIO),
            )
        }

        /**
         * Volatile so the unlocked read in shared() sees a fully published instance.
         */
        @Volatile
        private var sharedInstance: RacerSettings? = null

        /** Process-wide instance, loaded once from shared preferences. */
        fun shared(context: Context): RacerSettings = sharedInstance ?: synchronized(this) {
            // Re-checked under the lock so two first callers load only once; the application
            // context keeps the singleton from pinning a caller's context.
            sharedInstance ?: load(context.applicationContext).also { sharedInstance = it }
        }

        private fun Context.prefs(): SharedPreferences =
            getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }


}
