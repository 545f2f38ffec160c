/*
 * Saves the chosen bib crop mode as its wire string in private shared preferences and reads it
 * back through BibCropMode.fromWire.
 */
package com.garriria.clipper.ml

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores the chosen bib crop source in shared preferences.
 */
class BibCropModeStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * With no stored value the key reads as null, so this returns BibCropMode.DEFAULT (ALL).
     */
    fun mode(): BibCropMode =
        BibCropMode.fromWire(prefs.getString(KEY_MODE, null))

    fun setMode(mode: BibCropMode) {
        prefs.edit().putString(KEY_MODE, mode.wire).apply()
    }

    companion object {
        private const val PREFS_NAME = "scoring_settings"
        private const val KEY_MODE = "bib_crop_mode"
    }
}
