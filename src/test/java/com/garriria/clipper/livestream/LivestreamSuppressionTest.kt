/*
 * Checks LivestreamSuppression, which stores a stopped grant per context and reports through
 * reconcile whether each heartbeat's grant is still suppressed. Every grant is parsed anew, so a
 * match depends on equal content rather than on the same object. A different or absent grant drops
 * the stored suppression, and the old grant then applies again.
 */
package com.garriria.clipper.livestream

import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LivestreamSuppressionTest {

    private val context = RuntimeEnvironment.getApplication()

    /** A grant as each heartbeat parses it afresh. */
    private fun grant(url: String) =
        LivestreamDirective.parse(JSONObject().put("protocol", "srt").put("url", url))!!

    @Test
    fun `a stopped grant stays suppressed until a different grant replaces it`() {
        LivestreamSuppression.suppress(context, grant("srt://127.0.0.1:9000"))

        // The same url twice: the suppression holds on every heartbeat, not only the first.
        assertTrue(LivestreamSuppression.reconcile(context, grant("srt://127.0.0.1:9000")))
        assertTrue(LivestreamSuppression.reconcile(context, grant("srt://127.0.0.1:9000")))
        // A different url is not suppressed and replaces the stored grant, which the next
        // assertion relies on.
        assertFalse(LivestreamSuppression.reconcile(context, grant("srt://127.0.0.1:9001")))
        // The suppression went with the replaced grant: the first one applies again.
        assertFalse(LivestreamSuppression.reconcile(context, grant("srt://127.0.0.1:9000")))
    }

    @Test
    fun `a withdrawn grant ends the suppression`() {
        LivestreamSuppression.suppress(context, grant("srt://127.0.0.1:9000"))

        // A null grant returns false and clears the stored suppression, as the isSuppressed check
        // then shows.
        assertFalse(LivestreamSuppression.reconcile(context, null))
        assertFalse(LivestreamSuppression.isSuppressed(context, grant("srt://127.0.0.1:9000")))
    }
}
