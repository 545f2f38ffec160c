package com.garriria.clipper.upload

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * On-disk spool of evidence fragments waiting for the server, drained by [EvidenceUploadWorker].
 *
 * Layout: one `<seq>.json` per fragment body. `seq` is `<13-digit epoch-ms>-<9-digit counter>`
 * zero-padded, so a lexicographic sort of filenames IS chronological order — the drain order
 * survives restarts without storing a sequence number in the file.
 *
 * Writes go to a temp file, are fsynced and then renamed into place, so an interrupted write
 * never leaves a truncated entry that the drain would POST.
 *
 * Bounded cap: when the directory passes [MAX_PENDING], the OLDEST fragments are dropped.
 */
class EvidenceSpool(private val dir: File) {

    private val deadDir = File(dir, DEAD_SUBDIR)
    private val seq = AtomicLong(0)

    init {
        dir.mkdirs()
    }

    /**
     * Persist one fragment body. Returns false (after logging) when the write could not land;
     * callers treat that as "dropped, never crash".
     */
    fun enqueue(fragment: JSONObject): Boolean {
        // The 13- and 9-digit zero padding keeps every name the same length, so string order
        // matches numeric order. For example, ms 5 with counter 7 gives "0000000000005-000000007".
        // The counter starts at 0 for each instance and breaks ties within the same millisecond.
        val name = String.format(
            Locale.US,
            "%013d-%09d",
            System.currentTimeMillis(),
            seq.getAndIncrement(),
        )
        // The ".tmp" suffix keeps an in-progress write out of pending() until the rename commits
        // it.
        val tmp = File(dir, "$name.tmp")
        val dst = File(dir, "$name$ENTRY_SUFFIX")
        return try {
            FileOutputStream(tmp).use { out ->
                out.write(fragment.toString().toByteArray(Charsets.UTF_8))
                out.flush()
                // Make the bytes durable before the entry becomes visible to the drain.
                try {
                    out.fd.sync()
                } catch (e: Exception) {
                    Log.w(TAG, "evidence spool fsync failed: ${e.message}")
                }
            }
            // The cap is checked only after a successful commit, so the new entry counts toward
            // it.
            if (tmp.renameTo(dst)) {
                enforceCap()
                true
            } else {
                // A failed rename removes the temp file so uncommitted files do not pile up.
                tmp.delete()
                Log.w(TAG, "evidence spool rename failed for $name")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "evidence spool write failed: ${e.message}")
            tmp.delete()
            false
        }
    }

    /** Committed entries, oldest first (filename order == time order — see class doc). */
    fun pending(): List<File> =
        dir.listFiles { f -> f.isFile && f.name.endsWith(ENTRY_SUFFIX) }
            ?.sortedBy { it.name }
            .orEmpty()

    /**
     * This counts entries without sorting them; the worker uses it for emptiness and progress
     * checks.
     */
    fun pendingCount(): Int =
        dir.listFiles { f -> f.isFile && f.name.endsWith(ENTRY_SUFFIX) }?.size ?: 0

    /** Parse an entry; null when it is corrupt/unreadable (caller dead-letters it). */
    fun read(file: File): JSONObject? =
        try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            Log.w(TAG, "unreadable evidence spool entry ${file.name}: ${e.message}")
            null
        }

    fun remove(file: File) {
        file.delete()
    }

    /**
     * Move a permanently-unsendable or corrupt entry aside instead of retrying it forever (a bad
     * fragment must not stall the queue behind it).
     */
    fun deadLetter(file: File) {
        try {
            deadDir.mkdirs()
            // If the move fails, the entry is deleted instead, so it always leaves the pending
            // set.
            if (!file.renameTo(File(deadDir, file.name))) {
                file.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "evidence dead-letter failed for ${file.name}: ${e.message}")
            file.delete()
        }
    }

    private fun enforceCap() {
        val entries = pending()
        // pending() is sorted oldest first, so take(overflow) removes the oldest. For example,
        // 50,003 entries means the 3 oldest are deleted.
        if (entries.size <= MAX_PENDING) return
        val overflow = entries.size - MAX_PENDING
        Log.w(TAG, "evidence spool over cap ($MAX_PENDING); dropping $overflow oldest entries")
        entries.take(overflow).forEach { it.delete() }
    }

    companion object {
        private const val TAG = "EvidenceSpool"

        /** Spool subdirectory under the app files dir. */
        private const val DIR = "evidence-spool"

        // Only committed `<seq>.json` entries are visible to the drain; a crash between write and
        // rename leaves a `.tmp` that pending()/enforceCap() never count.
        private const val ENTRY_SUFFIX = ".json"

        /**
         * The dead-letter folder sits inside dir, but the isFile filter keeps it out of pending()
         * and pendingCount().
         */
        private const val DEAD_SUBDIR = "dead"

        /** Bound on spooled fragments. */
        private const val MAX_PENDING = 50_000

        /** The spool in the app's files dir. */
        fun forContext(context: Context): EvidenceSpool = EvidenceSpool(
            File(context.applicationContext.filesDir, DIR),
        )
    }
}
