package com.garriria.clipper.upload

import com.garriria.clipper.BuildConfig
import com.garriria.clipper.identity.InstallIdentityStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * The install's side of the server API: links this install with the build's link token, and
 * builds, authorizes and runs the JSON calls every uploader makes.
 *
 * Link call: `POST /api/installs/<install-id>/link` with `{"link_token", "app_build_id"}`; the
 * answer's `install_token` is stored beside the install id and sent as a bearer token on every
 * later call.
 */
object InstallApi {
    private const val LINK_PATH_TEMPLATE = "/api/installs/%s/link"
    private const val DEFAULT_DEADLINE_MS = 60_000L
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Where the API calls go: the build's server address. Tests point it at a local server. */
    @Volatile
    var serverBaseUrl: String = BuildConfig.SERVER_BASE_URL

    /** The build's link token; blank when the build has none. Tests may change it. */
    @Volatile
    var linkToken: String = BuildConfig.LINK_TOKEN

    /** The build's S3 endpoint base; null means the AWS host. Tests point it at a local server. */
    @Volatile
    var s3EndpointBase: String? = BuildConfig.S3_ENDPOINT_BASE

    private val linkLock = Any()

    /**
     * The linked install: the stored token when there is one, else a new link made with the
     * build's link token and saved through [InstallIdentityStore.saveLinkedInstall].
     *
     * @throws ApiNotConfiguredException when no token is stored and the build has no link token.
     * @throws ApiHttpException when the server refuses the link.
     */
    @Throws(ApiNotConfiguredException::class, ApiHttpException::class, IOException::class, JSONException::class)
    fun ensureLinkedInstall(store: InstallIdentityStore, client: OkHttpClient): LinkedInstall =
        synchronized(linkLock) {
            val stored = store.installCredentials()
            stored.installToken?.let { return LinkedInstall(stored.installId, it) }
            val token = linkToken
            if (token.isBlank()) {
                throw ApiNotConfiguredException("This build has no server-link token")
            }
            val body = JSONObject()
                .put("link_token", token)
                .put("app_build_id", BuildConfig.APP_BUILD_ID)
            val response = executeJson(
                client,
                postGzipJson(
                    Request.Builder().url(apiUrl(LINK_PATH_TEMPLATE.format(stored.installId))),
                    body,
                ).build(),
            )
            val installToken = response.getString("install_token")
            store.saveLinkedInstall(stored.installId, installToken)
            LinkedInstall(stored.installId, installToken)
        }

    /** [ensureLinkedInstall] under the name that [UploadWorker] calls. */
    @Throws(ApiNotConfiguredException::class, ApiHttpException::class, IOException::class, JSONException::class)
    fun ensureRegisteredInstall(store: InstallIdentityStore, client: OkHttpClient): RegisteredInstall =
        ensureLinkedInstall(store, client)

    /** [path] (starting with `/`) under the server base address. */
    fun apiUrl(path: String): String = serverBaseUrl.trim().trimEnd('/') + path

    /** Adds the install's id and bearer token to [builder]. */
    fun installAuth(builder: Request.Builder, install: LinkedInstall): Request.Builder =
        builder
            .header("Authorization", "Bearer ${install.installToken}")
            .header("X-Install-Id", install.installId)

    /** Makes [builder] a POST of [json], gzip-compressed. */
    fun postGzipJson(builder: Request.Builder, json: JSONObject): Request.Builder {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
        return builder
            .header("Content-Encoding", "gzip")
            .post(bytes.toByteArray().toRequestBody(JSON))
    }

    /** Runs [request] and parses its JSON answer; a non-2xx answer throws [ApiHttpException]. */
    @Throws(ApiHttpException::class, IOException::class, JSONException::class)
    fun executeJson(client: OkHttpClient, request: Request, deadlineMs: Long = DEFAULT_DEADLINE_MS): JSONObject =
        JSONObject(execute(client, request, deadlineMs))

    /** Runs [request] for its status only; a non-2xx answer throws [ApiHttpException]. */
    @Throws(ApiHttpException::class, IOException::class)
    fun executeEmpty(client: OkHttpClient, request: Request, deadlineMs: Long = DEFAULT_DEADLINE_MS) {
        execute(client, request, deadlineMs)
    }

    private fun execute(client: OkHttpClient, request: Request, deadlineMs: Long): String {
        val call = client.newCall(request)
        val deadline = SpanHttp.armDeadline(call, deadlineMs)
        try {
            call.execute().use { response ->
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) throw ApiHttpException(response.code, text)
                return text
            }
        } finally {
            deadline.cancel(false)
        }
    }
}

/** The server answered a call with a non-2xx status. */
class ApiHttpException(val code: Int, val responseBody: String) :
    Exception("HTTP $code: ${responseBody.take(200)}")

/** The build lacks what a server call needs (e.g. a link token). */
class ApiNotConfiguredException(message: String) : Exception(message)
