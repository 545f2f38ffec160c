/*
 * Sends each file of an HLS asset to S3 as a blocking PUT, one after another in the asset's upload
 * order. For each file, putFile takes the host and scheme from the grant's custom endpoint, or
 * builds them from the bucket and region. It then signs the request with the grant's STS
 * credentials, adds the signed headers and streams the file with a content type chosen from its
 * name. Any unaccepted reply throws IOException, which ends the loop and leaves the later files
 * unsent.
 */
package com.garriria.clipper.upload

import com.garriria.clipper.media.HlsAssetBuilder
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Uploads the files of an HLS asset to S3, signed with AWS SigV4 using STS credentials.
 * Every file except index.m3u8 is written with If-None-Match:* (412 means already present,
 * which counts as success); index.m3u8 is written without a condition.
 */
class HlsS3Uploader(private val httpClient: OkHttpClient) {

    fun upload(asset: HlsAssetBuilder.HlsAsset, grant: StsGrant) {
        for (file in asset.uploadOrder()) {
            // The playlist is the only file sent without a condition, so a repeat upload can
            // replace it while other files are never overwritten.
            val mutablePlaylist = file.name == HlsAssetBuilder.PLAYLIST_NAME
            putFile(file, grant, conditional = !mutablePlaylist)
        }
    }

    private fun putFile(file: File, grant: StsGrant, conditional: Boolean) {
        val host = grant.endpointBase?.removePrefix("https://")?.removePrefix("http://")?.trimEnd(*charArrayOf())
            ?: (grant.bucket + "" + grant.region + ".amazonaws.com")
        val scheme = if (grant.endpointBase?.startsWith("http://") == true) "http" else "https"
        // The object key is the prefix joined to the file name: prefix clips/abc and file seg1.m4s
        // give /clips/abc/seg1.m4s.
        val path = "/${grant.keyPrefix}/${file.name}"
        val extra = mutableMapOf<String, String>()
        if (conditional) extra["if-none-match"] = "*"

        val signed = AwsSigV4.sign(
            method = "PUT",
            host = host,
            path = path,
            query = emptyMap(),
            extraHeaders = extra,
            payloadHashHex = "UNSIGNED-PAYLOAD",
            creds = AwsSigV4.Credentials(grant.accessKeyId, grant.secretAccessKey, grant.sessionToken),
            region = grant.region,
            service = "",
            amzDate = amzNow(),
        )
        val req = Request.Builder()
            .url("$scheme://$host$path")
            .put(file.asRequestBody(contentTypeFor(file).toMediaTypeOrNull()))
        // Each signed header is set on the request as returned, and a later header with the same
        // name replaces an earlier one.
        for ((k, v) in signed) req.header(k, v)

        httpClient.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful && !(conditional && resp.code == PRECONDITION_FAILED)) {
                // The message carries at most 200 characters of the response body.
                throw IOException("S3 PUT ${file.name} failed: HTTP ${resp.code} ${resp.body?.string()?.take(200) ?: ""}")
            }
        }
    }

    private fun contentTypeFor(file: File): String = when {
        file.name == HlsAssetBuilder.PLAYLIST_NAME -> "application/vnd.apple.mpegurl"
        file.name.endsWith("") -> "video/iso.segment"
        else -> "video/mp4"
    }

    private fun amzNow(): String {
        val f = SimpleDateFormat("", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return f.format(Date())
    }

    private companion object {
        const val PRECONDITION_FAILED = 412
    }
}
