package com.garriria.clipper.status

import android.content.Context
import android.content.SharedPreferences
import com.garriria.clipper.BuildConfig

/**
 * Tracks app-version rejection state. Once the backend rejects this build, the flag
 * persists so the warning survives restarts. It only matches the build id it was
 * recorded for, so a different build no longer counts as rejected.
 */
class AppVersionStatusStore(context: Context) {
    /**
     * Listeners registered on this instance see only writes made through the same file name, so
     * other code must not use a separate copy of this file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Record that the server blocked this exact build. */
    fun markCurrentBuildRejected() {
        prefs.edit().putLong(KEY_REJECTED_BUILD_ID, BuildConfig.APP_BUILD_ID).apply()
    }

    /** Drop the rejection record. */
    fun clearRejection() {
        // Skips opening an editor when nothing is stored.
        if (prefs.contains(KEY_REJECTED_BUILD_ID)) {
            prefs.edit().remove(KEY_REJECTED_BUILD_ID).apply()
        }
    }

    /**
     * True iff the backend blocked the build that is currently running. A rejection
     * recorded for any other build id returns false.
     */
    fun isCurrentBuildRejected(): Boolean {
        // A missing key yields NO_BUILD (-1), which never equals the build id, so a clean install
        // reads false; a record left by another build id also reads false.
        return prefs.getLong(KEY_REJECTED_BUILD_ID, NO_BUILD) == BuildConfig.APP_BUILD_ID
    }

    /**
     * Register a listener that fires [onChange] whenever the rejection flag is written.
     * Returns the listener so the caller can [unregisterListener] on destroy.
     */
    fun registerListener(onChange: () -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_REJECTED_BUILD_ID) onChange()
        }
        // SharedPreferences keeps listeners only weakly, so the caller must hold the returned
        // reference or the callback can stop firing.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        private const val PREFS_NAME = "app_version_status"
        private const val KEY_REJECTED_BUILD_ID = "rejected_build_id"

        /** Sentinel for "no rejection on record". */
        private const val NO_BUILD = -1L
    }
}
