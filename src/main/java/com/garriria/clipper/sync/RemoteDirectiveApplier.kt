package com.garriria.clipper.sync

import android.content.Context
import com.garriria.clipper.livestream.LivestreamDirective
import com.garriria.clipper.racer.RacerSettings
import com.garriria.clipper.upload.SpanDrainWorker
import com.garriria.clipper.upload.SpanReconcileWorker
import org.json.JSONObject

/** Applies the remote-side effects for [SettingsSyncManager.RemoteDirectives].
 *
 *  The class is pure orchestration: every activity-side mutation goes through [Hooks].
 *
 *  Each [Hooks] method maps to one branch of the directives: [Hooks.onPauseOverride]
 *  when `recordingPausedOverride` is non-null, [Hooks.onDatasetCaptureChanged] for the
 *  dataset setting, [Hooks.onSettingsApplied] after desired settings were applied. */
class RemoteDirectiveApplier(
    context: Context,
    private val racerSettings: RacerSettings,
    private val hooks: Hooks
) {
    /**
     * Holds only the application context, so a passed-in Activity is not retained through this
     * object.
     */
    private val appContext = context.applicationContext

    interface Hooks {
        /** Racer settings were applied and saved. */
        fun onSettingsApplied()
        /** Remote start/stop resolved into the recording-paused override.
         *  true = paused, false = resumed. */
        fun onPauseOverride(paused: Boolean)
        /** Livestream directive from the server, plus whether it is unsupported. */
        fun onLivestream(directive: LivestreamDirective?, unsupported: Boolean = false) {}
        /** Current dataset_capture value; not delivered on livestream-only directives. */
        fun onDatasetCaptureChanged(enabled: Boolean) {}
    }

    /** Apply a [directives] parse result, then resume any spans the server claimed.
     *  A livestream-only directive carries only the livestream intent, so it applies
     *  ONLY that and skips every other effect — the settings block, the pause override,
     *  dataset capture, span drain and the reconcile. */
    fun apply(directives: SettingsSyncManager.RemoteDirectives) {
        // Livestream-only batches stop here: no settings, pause, dataset, drain or reconcile.
        if (directives.livestreamOnly) {
            hooks.onLivestream(directives.livestream, unsupported = directives.livestreamUnsupported)
            return
        }

        // Apply desired in-app settings first (when the parse carries them). When not
        // carried, leave racer settings untouched.
        directives.desiredSettings?.let { applyDesiredSettings(it) }

        // Track the start/stop override.
        directives.recordingPausedOverride?.let { hooks.onPauseOverride(it) }

        // Delivered on every full directive, even when the value did not change.
        hooks.onDatasetCaptureChanged(directives.datasetCaptureEnabled)

        hooks.onLivestream(directives.livestream, unsupported = directives.livestreamUnsupported)

        // Resume work for the spans the server claimed.
        resumeClaimedSpans(directives.drainWindows)

        // Reconcile the derived datapoint store against the server; always enqueued.
        SpanReconcileWorker.enqueue(appContext)
    }

    /** Enqueue draining for the spans this batch claimed, carrying their windows
     *  inline. No-op when there are no windows. */
    private fun resumeClaimedSpans(drainWindows: List<Pair<Long, Long?>>) {
        // An empty claim list enqueues no drain work; the reconcile below still runs.
        if (drainWindows.isEmpty()) return
        SpanDrainWorker.enqueue(appContext, drainWindows)
    }

    /** Apply the racer keys of the server's `desired_settings` blob onto [racerSettings],
     *  save them, then notify the activity via [Hooks.onSettingsApplied].
     *
     *  Only the keys present in the blob are applied — anything missing keeps its
     *  current value, so the server can ship partial payloads. Values are clamped to
     *  fixed ranges.
     */
    private fun applyDesiredSettings(s: JSONObject) {
        // Without a "racer" object nothing changes, but settings are still saved and
        // onSettingsApplied still fires.
        s.optJSONObject("racer")?.let { r ->
            racerSettings.cellDiffThreshold = intSetting(r, "cell_diff_threshold", racerSettings.cellDiffThreshold, 4, 45)
            racerSettings.minAreaFraction = floatSetting(r, "min_area_fraction", racerSettings.minAreaFraction, 0.0005f, 0.02f)
            racerSettings.minTravelFraction = floatSetting(r, "min_travel_fraction", racerSettings.minTravelFraction, 0.02f, 0.3f)
            racerSettings.minGrowthRatio = floatSetting(r, "min_growth_ratio", racerSettings.minGrowthRatio, 1.1f, 3.0f)
        }
        racerSettings.save(appContext)
        hooks.onSettingsApplied()
    }

    private fun intSetting(s: JSONObject, key: String, fallback: Int, min: Int, max: Int): Int {
        // A key present with a null or non-numeric value keeps the fallback but still clamps it,
        // so a stored 50 becomes 45; an absent key leaves 50 untouched.
        if (!s.has(key)) return fallback
        // optInt converts numeric strings and truncates fractions, so 12.7 becomes 12.
        val v = s.optInt(key, fallback)
        return v.coerceIn(min, max)
    }

    private fun floatSetting(s: JSONObject, key: String, fallback: Float, min: Float, max: Float): Float {
        if (!s.has(key)) return fallback
        // Clamped like ints; e.g. min_travel_fraction 0.5 becomes 0.3.
        val v = s.optDouble(key, fallback.toDouble()).toFloat()
        return v.coerceIn(min, max)
    }
}
