/*
 * Keeps per-clip metadata as a JSON sidecar file named after the clip in the same directory, or in
 * the app files directory when the clip path has no parent. Read and write failures are logged as
 * warnings and swallowed, so callers see null or a skipped save. updateSyncStatus chains a read,
 * an optional fallback and a save.
 */
package com.garriria.clipper.video

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

class ClipMetadataStore(context: Context) {
    private val appContext = context.applicationContext

    fun metadataFor(clipFile: File): ClipMetadata? {
        val metadataFile = metadataFileFor(clipFile)
        if (!metadataFile.exists()) {
            return null
        }

        return try {
            // Malformed or partial JSON lands in the catch and is reported as null, the same as a
            // missing file.
            ClipMetadata.fromJson(JSONObject(metadataFile.readText()))
        } catch (exception: Exception) {
            Log.w(TAG, "Unable to read clip metadata: ${metadataFile.name}", exception)
            null
        }
    }

    fun save(metadata: ClipMetadata) {
        val clipFile = File(metadata.filePath)
        val metadataFile = metadataFileFor(clipFile)

        try {
            metadataFile.parentFile?.mkdirs()
            metadataFile.writeText(metadata.toJson().toString())
        } catch (exception: Exception) {
            Log.w(TAG, "Unable to save clip metadata: ${metadataFile.name}", exception)
        }
    }

    fun updateSyncStatus(
        clipFile: File,
        syncStatus: ClipSyncStatus,
        syncMessage: String? = null
    ) {
        // If there is no sidecar and no fallback can be built, the update is silently dropped.
        val metadata = metadataFor(clipFile) ?: ClipMetadata.fallbackFor(clipFile) ?: return
        save(
            metadata.copy(
                syncStatus = syncStatus,
                syncUpdatedAtEpochMillis = System.currentTimeMillis(),
                syncMessage = syncMessage
            )
        )
    }

    fun deleteFor(clipFile: File) {
        metadataFileFor(clipFile).delete()
    }

    private fun metadataFileFor(clipFile: File): File {
        val parent = clipFile.parentFile ?: appContext.filesDir
        // For example, /clips/a.mp4 maps to /clips/a.mp4.metadata.json.
        return File(parent, "${clipFile.name}.metadata.json")
    }

    companion object {
        private const val TAG = "ClipMetadataStore"
    }
}
