package com.garriria.clipper.livestream

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers the fingerprint of a directive that must not be re-applied, so the
 * same directive is ignored until a different one (or none) is seen.
 */
object LivestreamSuppression {

    private const val PREFS = "livestream"
    private const val KEY_FINGERPRINT = "suppressed_fingerprint"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun suppress(context: Context, directive: LivestreamDirective) {
        // apply() writes to disk in the background, but isSuppressed reads the new value at once.
        prefs(context).edit()
            .putString(KEY_FINGERPRINT, directive.fingerprint())
            .apply()
    }

    fun isSuppressed(context: Context, directive: LivestreamDirective): Boolean =
        prefs(context).getString(KEY_FINGERPRINT, null) == directive.fingerprint()

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_FINGERPRINT).apply()
    }

    /**
     * Clears the suppression unless [directive] is the suppressed one. Returns true
     * when the directive is still suppressed from applying.
     */
    fun reconcile(context: Context, directive: LivestreamDirective?): Boolean {
        // With no directive, suppression ends, so the same directive applies again if it returns
        // later.
        if (directive == null) {
            clear(context)
            return false
        }
        if (isSuppressed(context, directive)) {
            return true
        }
        // A different directive drops the stored fingerprint, so going back to the earlier one
        // re-applies it.
        clear(context)  // a different directive
        return false
    }
}
