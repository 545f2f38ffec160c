package com.garriria.clipper.ml

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File

/**
 * Hosts [BurstScorer] behind [IScoringService]. The binder only carries metadata-sized inputs
 * (frame paths are filesystem strings) and returns the envelope as a string.
 *
 * Lifecycle: the scorer is constructed lazily on first use and shut down in [onDestroy]; calls
 * into the binder are serialized.
 */
class ScoringService : Service() {

    /**
     * Built on the first binder call rather than in onCreate, so a bind that never scores never
     * loads the scorer.
     */
    private val scorer: BurstScorer by lazy { BurstScorer(applicationContext) }

    private val binder = object : IScoringService.Stub() {
        override fun scoreWindow(
            windowStartMs: Long,
            windowEndMs: Long,
            eventStartMs: Long,
            eventEndMs: Long,
            trackAnchorsMs: LongArray?,
            tapDirPath: String?,
            bibCropMode: String?,
        ): String? = synchronized(this) {
            // A null tap directory means scoring runs with an empty frame list rather than being
            // skipped.
            val tapped = tapDirPath?.let { BurstFrameTap.framesIn(File(it), windowStartMs, windowEndMs) }.orEmpty()
            scorer.scoreToEnvelope(
                windowStartMs = windowStartMs,
                windowEndMs = windowEndMs,
                eventStartMs = eventStartMs,
                eventEndMs = eventEndMs,
                trackAnchorsMs = trackAnchorsMs?.toList().orEmpty(),
                tappedFrames = tapped,
                bibCropMode = BibCropMode.fromWire(bibCropMode),
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Make sure the ML Kit context is initialised in this process; if that fails, bib OCR
        // is unavailable but the service still runs.
        try {
            // The !! turns a null result into an exception, so a null is logged as a failed init
            // too.
            MlKitContext.initializeIfNeeded(applicationContext)!!
        } catch (t: Throwable) {
            Log.w(TAG, "ML Kit init in :scoring failed; bib OCR will be unavailable", t)
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        try {
            scorer.shutdown()
        } catch (t: Throwable) {
            Log.w(TAG, "scorer shutdown", t)
        }
        // Shutdown errors are caught so the framework teardown always runs.
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ScoringService"
    }
}
