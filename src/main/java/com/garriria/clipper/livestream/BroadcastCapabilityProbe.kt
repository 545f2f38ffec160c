package com.garriria.clipper.livestream

import android.content.Context
import android.os.Build
import android.util.Log
import android.util.Size
import com.garriria.clipper.capture.CaptureSizeSelector
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Probes the device's broadcast encoder and caches the result keyed to the
 * requested size and the Android build fingerprint, so a build update leads
 * to a fresh probe.
 */
class BroadcastCapabilityProbe(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The cached probe result for [requested], or null when not yet probed on this build. */
    fun cached(requested: Size = DEFAULT_REQUEST): BroadcastCapability? {
        val raw = prefs.getString(prefKey(requested), null) ?: return null
        return try {
            val obj = JSONObject(raw)
            // After a system update the fingerprint differs and the entry reads as absent. It is
            // not deleted, only overwritten by the next store.
            if (obj.optString(KEY_FINGERPRINT) != Build.FINGERPRINT) null else BroadcastCapability.fromJson(obj)
        } catch (e: Exception) {
            // Malformed JSON counts as not probed, so select probes again.
            null
        }
    }

    /** Cached result, else probe and store. */
    fun select(requested: Size = DEFAULT_REQUEST): BroadcastCapability? =
        synchronized(probeLock) {
            // The cache is re-checked under the lock, so concurrent callers probe once. apply()
            // updates the in-memory prefs at once, and the second caller sees the first result.
            cached(requested) ?: run {
                val selection = CaptureSizeSelector(appContext).selectBroadcast(requested)
                if (selection == null) {
                    // Undetermined; nothing is cached, so the next call probes again.
                    Log.w(TAG, "broadcast capability undetermined: no runnable 16:9 size on this device")
                    null
                } else {
                    BroadcastCapability(
                        tier = selection.broadcastTier,
                        encoderName = selection.encoderName,
                        width = selection.width,
                        height = selection.height,
                        probedAtMs = System.currentTimeMillis(),
                    ).also {
                        store(requested, it)
                        Log.i(
                            TAG,
                            "broadcast capability: ${it.encoderName} ${it.width}x${it.height}" +
                                " tier=${BroadcastEncoderFormat.describe(it.tier)} qualifies=${it.qualifies}",
                        )
                    }
                }
            }
        }

    /** Probes only when nothing is cached for this build, and at most once until [clear]. */
    fun warm(): BroadcastCapability? {
        cached()?.let { return it }
        // warmed lives in the companion, so only the first uncached warm in the process probes.
        // Later calls return null until clear, even when that probe found nothing.
        if (!warmed.compareAndSet(false, true)) return null
        return select()
    }

    /** Capability report: cached probe result, or an unprobed marker. */
    fun reportJson(): JSONObject = cached()?.toJson() ?: BroadcastCapability.unprobed()

    /** Caches the probe result tagged with the current build fingerprint. */
    private fun store(requested: Size, capability: BroadcastCapability) {
        // The fingerprint is stored beside the capability so cached can reject it after a build
        // change. fromJson ignores the extra key.
        val obj = capability.toJson().put(KEY_FINGERPRINT, Build.FINGERPRINT)
        prefs.edit().putString(prefKey(requested), obj.toString()).apply()
    }

    /**
     * One entry per requested size, e.g. capability_1920x1080 for DEFAULT_REQUEST.
     */
    private fun prefKey(requested: Size): String = "capability_${requested.width}x${requested.height}"

    companion object {
        private const val TAG = "BroadcastCapability"
        private const val PREFS = "broadcast_capability"
        private const val KEY_FINGERPRINT = "device_fingerprint"

        /** Serialises probes. */
        private val probeLock = Any()

        private val warmed = AtomicBoolean(false)

        val DEFAULT_REQUEST: Size
            get() = Size(CaptureSizeSelector.BROADCAST_WIDTH, CaptureSizeSelector.BROADCAST_HEIGHT)

        /** Wipes cached probes so the next warm re-probes the encoder. */
        fun clear(context: Context) {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
            warmed.set(false)
        }
    }
}
