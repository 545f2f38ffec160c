/*
 * Checks ScoreResult.parse: a well-formed envelope yields its frames array as raw JSON plus the
 * model id, with an empty diag read as null.
 */
package com.garriria.clipper.ml

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScoreResultTest {
    @Test
    fun parsesGoodEnvelope() {
        val r = ScoreResult.parse("""{"model":"m1","diag":"","frames":[{"t":5,"detections":[]}]}""")!!
        assertEquals("""[{"t":5,"detections":[]}]""", r.mlFramesJson)
        assertEquals("m1", r.modelId)
        assertNull(r.diag)
    }

    @Test
    fun brokenEnvelopeIsNull() {
        // Frames given as an object, or truncated JSON, both parse to null.
        assertNull(ScoreResult.parse("""{"model":"m1","frames":{}}"""))
        assertNull(ScoreResult.parse("""{"frames":[""""))
    }
}
