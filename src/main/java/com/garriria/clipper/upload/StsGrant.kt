package com.garriria.clipper.upload

import org.json.JSONObject

/** Short-lived STS credentials together with the bucket, region and key prefix they are granted for. */
data class StsGrant(
    val accessKeyId: String,
    val secretAccessKey: String,
    val sessionToken: String,
    val bucket: String,
    val region: String,
    val keyPrefix: String,
    val endpointBase: String? = null, // null = standard AWS; else custom endpoint base URL
) {
    companion object {
        fun fromUploadJson(upload: JSONObject): StsGrant? {
            if (upload.optString("mode") != "") return null
            val c = upload.optJSONObject("credentials") ?: return null
            return StsGrant(
                accessKeyId = c.optString("access_key_id").ifBlank { return null },
                secretAccessKey = c.optString("secret_access_key").ifBlank { return null },
                sessionToken = c.optString("session_token").ifBlank { return null },
                bucket = upload.optString("bucket").ifBlank { return null },
                region = upload.optString("region").ifBlank { return null },
                keyPrefix = upload.optString("key_prefix").trim(*charArrayOf()).ifBlank { return null },
            )
        }
    }
}
