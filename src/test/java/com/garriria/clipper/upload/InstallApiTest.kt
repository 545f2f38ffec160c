package com.garriria.clipper.upload

import com.garriria.clipper.BuildConfig
import com.garriria.clipper.identity.InstallIdentityStore
import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstallApiTest {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun tearDown() {
        InstallApi.serverBaseUrl = BuildConfig.SERVER_BASE_URL
        InstallApi.linkToken = BuildConfig.LINK_TOKEN
        server.shutdown()
    }

    @Test
    fun noLinkTokenIsNotConfiguredAndCallsNothing() {
        InstallApi.serverBaseUrl = "http://127.0.0.1:${server.port}/"
        InstallApi.linkToken = ""
        val store = InstallIdentityStore(RuntimeEnvironment.getApplication())
        try {
            InstallApi.ensureLinkedInstall(store, OkHttpClient())
            throw AssertionError("expected ApiNotConfiguredException")
        } catch (expected: ApiNotConfiguredException) {
        }
        assertEquals(0, server.requestCount)
        assertNull(store.installCredentials().installToken)
    }
}
