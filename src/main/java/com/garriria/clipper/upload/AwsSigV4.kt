package com.garriria.clipper.upload

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * AWS Signature Version 4 for single requests: canonical request, string to sign, and the
 * HMAC-SHA256 key chain (secret → date → region → service → "aws4_request").
 *
 * Signed headers are `host`, `x-amz-content-sha256`, `x-amz-date`, `x-amz-security-token` (when
 * the credentials carry a session token) and the caller's extra headers.
 */
object AwsSigV4 {
    private const val ALGORITHM = "AWS4-HMAC-SHA256"

    data class Credentials(
        val accessKeyId: String,
        val secretAccessKey: String,
        /** STS session token; blank for long-term keys. */
        val sessionToken: String,
    )

    /**
     * Signs one request. [path] is the unencoded absolute path, [query] the unencoded query
     * parameters, [amzDate] the request time as `yyyyMMdd'T'HHmmss'Z'`.
     *
     * @return the headers to add to the request: the extra headers, the `x-amz-*` headers and
     *   `Authorization` (the HTTP client sets `Host` itself).
     */
    fun sign(
        method: String,
        host: String,
        path: String,
        query: Map<String, String>,
        extraHeaders: Map<String, String>,
        payloadHashHex: String,
        creds: Credentials,
        region: String,
        service: String,
        amzDate: String,
    ): Map<String, String> {
        val added = LinkedHashMap<String, String>()
        added.putAll(extraHeaders)
        added["x-amz-date"] = amzDate
        added["x-amz-content-sha256"] = payloadHashHex
        if (creds.sessionToken.isNotBlank()) added["x-amz-security-token"] = creds.sessionToken

        val canonicalHeaders = (added + ("host" to host))
            .entries
            .associate { (name, value) -> name.lowercase() to value.trim().replace(Regex(" +"), " ") }
            .toSortedMap()
        val signedHeaders = canonicalHeaders.keys.joinToString(";")
        val canonicalRequest = listOf(
            method,
            canonicalUri(path),
            canonicalQuery(query),
            canonicalHeaders.entries.joinToString("") { "${it.key}:${it.value}\n" },
            signedHeaders,
            payloadHashHex,
        ).joinToString("\n")

        val dateStamp = amzDate.take(8)
        val scope = "$dateStamp/$region/$service/aws4_request"
        val stringToSign = listOf(ALGORITHM, amzDate, scope, sha256Hex(canonicalRequest)).joinToString("\n")

        val kDate = hmac("AWS4${creds.secretAccessKey}".toByteArray(Charsets.UTF_8), dateStamp)
        val kRegion = hmac(kDate, region)
        val kService = hmac(kRegion, service)
        val kSigning = hmac(kService, "aws4_request")
        val signature = hex(hmac(kSigning, stringToSign))

        added["Authorization"] =
            "$ALGORITHM Credential=${creds.accessKeyId}/$scope, SignedHeaders=$signedHeaders, Signature=$signature"
        return added
    }

    private fun canonicalUri(path: String): String =
        if (path.isEmpty()) "/" else path.split("/").joinToString("/") { uriEncode(it) }

    private fun canonicalQuery(query: Map<String, String>): String =
        query.entries
            .map { uriEncode(it.key) to uriEncode(it.value) }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("&") { "${it.first}=${it.second}" }

    /** RFC 3986 encoding: unreserved characters stay, every other byte becomes %XX. */
    private fun uriEncode(s: String): String {
        val sb = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt().toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append(c)
            } else {
                sb.append('%').append(String.format("%02X", b.toInt() and 0xff))
            }
        }
        return sb.toString()
    }

    private fun hmac(key: ByteArray, data: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(data.toByteArray(Charsets.UTF_8))
    }

    private fun sha256Hex(s: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
