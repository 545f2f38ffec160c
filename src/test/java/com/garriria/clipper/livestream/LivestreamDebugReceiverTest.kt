/*
 * Checks that LivestreamDebugReceiver sets LivestreamOverride from a directive extra, and that
 * LivestreamOverride.resolve then applies it to a server grant. A JSON directive replaces the
 * grant, "none" withholds it, and an empty string passes the server's grant through unchanged.
 */
package com.garriria.clipper.livestream

import android.content.Intent
import com.garriria.clipper.sync.LivestreamOverride
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LivestreamDebugReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val fromServer = LivestreamDirective.parse(JSONObject("""{"url":"srt://127.0.0.1:9000"}"""))

    /**
     * The override is held on LivestreamOverride itself rather than on the test instance, so it is
     * cleared after each test to keep cases independent.
     */
    @After
    fun tearDown() = LivestreamOverride.clear()

    @Test
    fun overrideGrantsRefusesAndClears() {
        fun send(directive: String) =
            LivestreamDebugReceiver().onReceive(context, Intent().putExtra("directive", directive))

        send("""{"url":"srt://127.0.0.1:9100","video":{"width":1280,"height":720}}""")
        // The override's video width of 1280 replaces whatever the server grant carried.
        assertEquals(1280, LivestreamOverride.resolve(fromServer)!!.width)
        // "none" withholds the server's grant.
        send("none")
        assertNull(LivestreamOverride.resolve(fromServer))
        send("")
        // An empty directive clears the override, so resolve hands back a grant equal to the one
        // it was given.
        assertEquals(fromServer, LivestreamOverride.resolve(fromServer))
    }
}
