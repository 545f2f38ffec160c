package com.garriria.clipper.upload

import com.garriria.clipper.QueuedWork
import androidx.work.ListenableWorker
import com.garriria.clipper.BuildConfig
import com.garriria.clipper.identity.InstallIdentityStore
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EvidenceUploadWorkerTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun tearDown() {
        InstallApi.serverBaseUrl = BuildConfig.SERVER_BASE_URL
        InstallApi.linkToken = BuildConfig.LINK_TOKEN
        server.shutdown()
    }

    @Test
    fun rejectedFragmentIsDeadLetteredAndRefusedCredentialsRetry() {
        val context = RuntimeEnvironment.getApplication()
        InstallApi.serverBaseUrl = "http://127.0.0.1:${server.port}/"
        InstallApi.linkToken = "build-link-token"
        server.enqueue(MockResponse().setBody("""{"install_token":"tok-1"}"""))
        server.enqueue(MockResponse().setResponseCode(400))
        server.enqueue(MockResponse().setResponseCode(401))
        val spool = EvidenceSpool.forContext(context)
        spool.enqueue(JSONObject().put("track", 1))
        spool.enqueue(JSONObject().put("track", 2))

        val params = QueuedWork.parameters()
        val result = runBlocking { EvidenceUploadWorker(context, params).doWork() }

        assertEquals(ListenableWorker.Result.retry(), result)
        val link = server.takeRequest()
        assertEquals("/api/installs/${InstallIdentityStore(context).installId()}/link", link.path)
        assertEquals("tok-1", InstallIdentityStore(context).installCredentials().installToken)
        val first = server.takeRequest()
        assertEquals("/api/evidence", first.path)
        assertEquals("Bearer tok-1", first.getHeader("Authorization"))
        // The 400 dead-lettered track 1; the 401 (a revoked install token) left track 2 pending for
        // the retry.
        assertEquals(1, File(context.filesDir, "evidence-spool/dead").listFiles()!!.size)
        assertEquals(listOf(2), spool.pending().map { spool.read(it)!!.getInt("track") })
    }
}
