package com.garriria.clipper.video

import android.content.Context

/**
 * Persists the ids of evicted clips in shared preferences until they are
 * reported and cleared.
 */
class EvictionLedger(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Synchronized so the read in all() and this write do not interleave with another record or
     * clear on this instance.
     */
    @Synchronized
    fun record(clipId: String) {
        prefs.edit().putStringSet(KEY_CLIP_IDS, all() + clipId).apply()
    }

    @Synchronized
    fun all(): Set<String> = prefs.getStringSet(KEY_CLIP_IDS, emptySet())!!.toSet()

    /** Subtracts reported ids in one write. */
    @Synchronized
    fun clear(reported: Collection<String>) {
        prefs.edit().putStringSet(KEY_CLIP_IDS, all() - reported.toSet()).apply()
    }

    private companion object {
        const val PREFS = "eviction_ledger"
        const val KEY_CLIP_IDS = "evicted_clip_ids"
    }
}
