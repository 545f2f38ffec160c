package com.garriria.clipper.upload

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.garriria.clipper.identity.InstallIdentityStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Span reconcile. A span whose open never landed (the coordinator closed it offline, un-granted,
 * and handed it here; or a run before the last restart left it so) is still in the retention store
 * with `opened` false, and the server has no record of it. For each such span this opens the
 * record under the span's own id through [SpanUploader.openExisting] and closes it with the
 * retained window, then marks it opened. No footage is uploaded here: that is the drain's job,
 * when the server claims it.
 *
 * An open or close that fails in transit ends the run with retry(); a span whose open the server
 * rejects is left as it is.
 */
class SpanReconcileWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    private val installIdentityStore = InstallIdentityStore(context.applicationContext)

    /** 30 s connect timeout so a stalled connect cannot hold the reconcile indefinitely. */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = SpanDrainWorker.retentionStore(applicationContext)
        val unopened = store.spans().filter { !it.opened }.sortedBy { it.originMs }
        // Nothing to reconcile: no network call at all.
        if (unopened.isEmpty()) return@withContext Result.success()

        val credentials = try {
            InstallApi.ensureLinkedInstall(installIdentityStore, httpClient)
        } catch (e: Exception) {
            Log.w(TAG, "span reconcile deferred: cannot link install (${e.message})")
            return@withContext Result.retry()
        }

        var deferred = 0
        for (span in unopened) {
            if (isStopped) return@withContext Result.retry()
            val (uploader, opened) = SpanDrainWorker.reopen(span, httpClient, credentials)
            if (!opened) {
                val code = uploader.lastActivateFailureCode
                if (code != null) {
                    Log.w(TAG, "span ${span.spanId} open rejected HTTP $code; left unreconciled")
                } else {
                    deferred++
                }
                continue
            }
            // Marked only once the close landed too, so a failed close is retried with its open.
            if (uploader.close(span.throughMs, span.fromMs, span.throughMs)) {
                store.markOpened(span.spanId)
            } else {
                deferred++
            }
        }
        if (deferred > 0) Result.retry() else Result.success()
    }

    companion object {
        private const val TAG = "SpanReconcileWorker"
        private const val UNIQUE_WORK = "span-reconcile"

        /** Enqueue the unique reconcile on any network connection; one already queued or running
         *  is kept. */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(SpanReconcileWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.KEEP, request)
        }
    }
}
