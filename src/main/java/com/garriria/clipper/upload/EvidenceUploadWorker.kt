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
import com.garriria.clipper.BuildConfig
import com.garriria.clipper.diag.CrashReporter
import com.garriria.clipper.identity.InstallIdentityStore
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Evidence drain. Reads fragments from the shared [EvidenceSpool] and POSTs each one verbatim to
 * `/api/evidence` (with `app_build_id` stamped), deleting a fragment only after the server
 * accepts it.
 *
 * A rejection with one of [PERMANENT_FAILURE_CODES] dead-letters THAT fragment and the drain
 * keeps going; any other HTTP error or transport failure pauses the drain and returns retry()
 * (exponential backoff).
 */
class EvidenceUploadWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    private val spool = EvidenceSpool.forContext(context)
    private val installIdentityStore = InstallIdentityStore(context.applicationContext)

    /** 30 s connect timeout so a stalled connect cannot hold the drain indefinitely. */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        CrashReporter.init(applicationContext)

        // Returning retry() keeps the work scheduled and leaves every fragment on disk.
        if (InstallApi.serverBaseUrl.isBlank()) {
            Log.e(TAG, "Upload endpoint is not configured; leaving evidence spooled")
            return@withContext Result.retry()
        }
        // An empty spool returns before any registration network call.
        if (spool.pendingCount() == 0) return@withContext Result.success()

        // Register or reuse the install's credentials before draining.
        val credentials = try {
            // A registration failure retries without touching any fragment.
            InstallApi.ensureLinkedInstall(installIdentityStore, httpClient)
        } catch (e: Exception) {
            Log.w(TAG, "evidence drain deferred: cannot register install (${e.message})")
            return@withContext Result.retry()
        }

        var sent = 0
        // Each outer pass re-reads pending(), so fragments spooled meanwhile join the next pass.
        var prevRemaining = Int.MAX_VALUE
        while (!isStopped) {
            val pass = spool.pending()
            if (pass.isEmpty()) break
            for (file in pass) {
                if (isStopped) break
                val fragment = spool.read(file)
                if (fragment == null) {
                    // Corrupt or unreadable: it will never parse, so it must not stall the queue.
                    spool.deadLetter(file)
                    continue
                }
                try {
                    postEvidence(fragment, credentials)
                    // The file is removed only after postEvidence returns without throwing. A stop
                    // between the POST and the delete means the fragment is sent again on a later
                    // run.
                    spool.remove(file)
                    sent++
                } catch (e: ApiHttpException) {
                    // Permanent codes dead-letter only this fragment and the pass continues. Any
                    // other status, such as 500 or 429, ends the run with retry() and keeps the
                    // fragment.
                    if (e.code in PERMANENT_FAILURE_CODES) {
                        Log.w(TAG, "evidence fragment rejected HTTP ${e.code}; dead-lettering ${file.name}")
                        spool.deadLetter(file)
                        continue
                    }
                    Log.w(TAG, "evidence drain paused after HTTP ${e.code} (sent $sent, ${spool.pendingCount()} left)")
                    return@withContext Result.retry()
                } catch (e: Exception) {
                    Log.w(TAG, "evidence drain paused (offline?); sent $sent, ${spool.pendingCount()} left")
                    return@withContext Result.retry()
                }
            }
            // Re-walk only if the pending count actually dropped; a pass without progress
            // ends the drain instead of looping forever.
            val remaining = spool.pendingCount()
            // For example, 10 left before a pass and 10 after ends the drain. Fragments spooled
            // during a pass can also keep the count from dropping; they wait for the next enqueue.
            if (remaining >= prevRemaining) break
            prevRemaining = remaining
        }
        if (sent > 0) Log.d(TAG, "evidence drained: $sent fragment(s), ${spool.pendingCount()} left")
        Result.success()
    }

    /** POST one spooled fragment body with `app_build_id` stamped; throws ApiHttpException on non-2xx. */
    @Throws(ApiHttpException::class, IOException::class, JSONException::class)
    private fun postEvidence(fragment: JSONObject, credentials: LinkedInstall) {
        // app_build_id is written first, so a fragment key with the same name replaces it in the
        // payload.
        val payload = JSONObject().put("app_build_id", BuildConfig.APP_BUILD_ID)
        for (key in fragment.keys()) payload.put(key, fragment.get(key))
        val request = InstallApi.installAuth(
            InstallApi.postGzipJson(Request.Builder().url(InstallApi.apiUrl(EVIDENCE_PATH)), payload),
            credentials,
        ).build()
        InstallApi.executeEmpty(httpClient, request)
    }

    companion object {
        private const val TAG = "EvidenceUploadWorker"
        private const val EVIDENCE_PATH = "/api/evidence"
        private const val UNIQUE_WORK = "evidence-upload"

        /**
         * HTTP statuses treated as permanent rejections: the fragment is dead-lettered. A refused
         * install credential (401, 403) is not the fragment's fault, so it retries.
         */
        private val PERMANENT_FAILURE_CODES = setOf(
            400, 404, 409, 413, 415, 422, 426,
        )

        /**
         * Enqueue the unique evidence drain on any network connection.
         *
         * @param resetBackoff true replaces an existing drain (resetting its backoff); false keeps
         *   an existing one.
         */
        fun enqueue(context: Context, resetBackoff: Boolean = false) {
            val request = OneTimeWorkRequest.Builder(EvidenceUploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // REPLACE restarts the drain with fresh backoff. KEEP leaves a queued or running drain
            // untouched.
            val policy = if (resetBackoff) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(UNIQUE_WORK, policy, request)
        }
    }
}
