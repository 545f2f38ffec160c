package com.garriria.clipper.status

import android.content.Context
import android.content.SharedPreferences

/**
 * Tracks server-link / upload state. When the phone is blocked from uploading, the
 * reason persists so the warning survives restarts and can show specific copy.
 */
class ServerLinkStatusStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Record the server-link-blocked state and its reason. No-ops when the same
     * reason is already stored so observers don't see a redundant change event.
     */
    fun markLinkBlocked(reason: String) {
        // With nothing stored, getString gives null, which never equals a non-null reason, so the
        // first mark always writes.
        if (prefs.getString(KEY_LINK_BLOCKED_REASON, null) == reason) return
        prefs.edit().putString(KEY_LINK_BLOCKED_REASON, reason).apply()
    }

    /** Clear the server-link-blocked state. */
    fun clearLinkBlocked() {
        if (prefs.contains(KEY_LINK_BLOCKED_REASON)) {
            prefs.edit().remove(KEY_LINK_BLOCKED_REASON).apply()
        }
    }

    /** The stored reason when the phone is server-link-blocked, null otherwise. */
    fun linkBlockedReason(): String? = prefs.getString(KEY_LINK_BLOCKED_REASON, null)

    // region upload-failure surfacing

    /**
     * Record an upload rejection, holding its reason and the wall-clock time it was
     * seen so a failing upload is not silently discarded.
     */
    fun markUploadFailure(reason: String) {
        // Reason and time go in one editor, so they are stored and visible together; apply()
        // updates memory at once and writes to disk later.
        prefs.edit()
            .putString(KEY_UPLOAD_FAILURE_REASON, reason)
            .putLong(KEY_UPLOAD_FAILURE_AT, System.currentTimeMillis())
            .apply()
    }

    /** Clear the last-upload-failure state. */
    fun clearUploadFailure() {
        // Only the reason key is checked because the time key is only ever written and removed
        // alongside it.
        if (prefs.contains(KEY_UPLOAD_FAILURE_REASON)) {
            prefs.edit()
                .remove(KEY_UPLOAD_FAILURE_REASON)
                .remove(KEY_UPLOAD_FAILURE_AT)
                .apply()
        }
    }

    /** The last upload rejection (reason + time), or null. */
    fun lastUploadFailure(): UploadFailure? {
        // The reason is the presence marker; a time missing without it would read as 0.
        val reason = prefs.getString(KEY_UPLOAD_FAILURE_REASON, null) ?: return null
        return UploadFailure(
            reason = reason,
            atEpochMillis = prefs.getLong(KEY_UPLOAD_FAILURE_AT, 0L)
        )
    }

    /** Last upload rejection plus when it was recorded. */
    data class UploadFailure(val reason: String, val atEpochMillis: Long)

    // endregion

    /**
     * Register a listener that fires [onChange] whenever any stored value is
     * written or cleared. Returns the listener so the caller can [unregisterListener]
     * on destroy.
     */
    fun registerListener(onChange: () -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Fires once per changed key, so one upload failure (two keys) can call onChange twice.
         */
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> onChange() }
        /**
         * Weakly held as well; keep the returned listener alive until unregistering.
         */
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        private const val PREFS_NAME = "server_link_status"
        private const val KEY_LINK_BLOCKED_REASON = "link_blocked_reason"
        private const val KEY_UPLOAD_FAILURE_REASON = "upload_failure_reason"
        private const val KEY_UPLOAD_FAILURE_AT = "upload_failure_at"
    }
}
