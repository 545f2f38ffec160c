/*
 * One token string is kept under a fixed key; each save overwrites the previous value, and reads
 * return null until the first save.
 */
package com.garriria.clipper.push

import android.content.Context
import androidx.core.content.edit

/**
 * Persists the device's FCM registration token in private shared preferences.
 */
class PushTokenStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Null if no token has been saved yet.
     */
    fun token(): String? = prefs.getString(KEY_TOKEN, null)

    fun save(token: String) = prefs.edit { putString(KEY_TOKEN, token) }

    private companion object {
        const val PREFS = "push"
        const val KEY_TOKEN = "fcm_token"
    }
}
