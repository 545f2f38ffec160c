package com.garriria.clipper.diag

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Thin wrapper over Firebase Crashlytics so app code never touches the SDK
 * type directly. Every breadcrumb / custom key is a single function
 * call, and calls are silent no-ops when the Firebase SDK isn't
 * initialized.
 *
 * After [init], custom keys get attached to any crash from then on.
 */
object CrashReporter {

    @Volatile private var crashlytics: FirebaseCrashlytics? = null
    @Volatile private var initialized = false

    /**
     * Idempotent. Safe to call more than once. Silent no-op when the
     * Firebase SDK isn't bootstrapped.
     */
    fun init(context: Context) {
        // This fast path skips the lock. @Volatile makes a completed init visible to other
        // threads.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            crashlytics = try {
                // Firebase must already be set up; only then is getInstance called.
                if (FirebaseApp.getApps(context.applicationContext).isEmpty()) {
                    null
                } else {
                    FirebaseCrashlytics.getInstance()
                }
            } catch (_: Exception) {
                // Any failure leaves crashlytics null, so every call below becomes a no-op. Init
                // is still marked done and is not retried.
                null
            }
            // This is written after crashlytics, so a thread that reads initialized as true also
            // sees the result.
            initialized = true
        }
    }

    fun setKey(key: String, value: String) {
        // Calls made before init, or without Firebase, are dropped rather than buffered.
        crashlytics?.setCustomKey(key, value)
    }

    fun setKey(key: String, value: Boolean) {
        crashlytics?.setCustomKey(key, value)
    }

    fun setKey(key: String, value: Int) {
        crashlytics?.setCustomKey(key, value)
    }

    fun log(message: String) {
        crashlytics?.log(message)
    }

    fun record(throwable: Throwable) {
        crashlytics?.recordException(throwable)
    }
}
