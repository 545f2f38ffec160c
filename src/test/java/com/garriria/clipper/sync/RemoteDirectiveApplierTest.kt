package com.garriria.clipper.sync

import com.garriria.clipper.QueuedWork
import com.garriria.clipper.livestream.LivestreamDirective
import com.garriria.clipper.racer.RacerSettings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteDirectiveApplierTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = RacerSettings()
    private val calls = mutableListOf<String>()
    private val applier = RemoteDirectiveApplier(
        context,
        settings,
        object : RemoteDirectiveApplier.Hooks {
            override fun onSettingsApplied() { calls += "settings" }
            override fun onPauseOverride(paused: Boolean) { calls += "paused=$paused" }
            override fun onLivestream(directive: LivestreamDirective?, unsupported: Boolean) {
                calls += "livestream=${directive?.url}"
            }
            override fun onDatasetCaptureChanged(enabled: Boolean) { calls += "dataset=$enabled" }
        },
    )

    @Before
    fun setUp() = QueuedWork.install(context)

    @After
    fun tearDown() = QueuedWork.uninstall()

    @Test
    fun fullDirectiveClampsAndSavesSettingsPausesAndSetsDatasetCapture() {
        applier.apply(
            SettingsSyncManager.RemoteDirectives(
                recordingPausedOverride = true,
                desiredSettings = JSONObject(
                    """{"racer":{"cell_diff_threshold":50,"min_area_fraction":0.001,"min_travel_fraction":0.5}}""",
                ),
                datasetCaptureEnabled = true,
            ),
        )

        assertEquals(listOf("settings", "paused=true", "dataset=true", "livestream=null"), calls)
        // Clamped to the top of each range; the absent key keeps its value.
        val saved = RacerSettings.load(context)
        assertEquals(45, saved.cellDiffThreshold)
        assertEquals(0.001f, saved.minAreaFraction)
        assertEquals(0.3f, saved.minTravelFraction)
        assertEquals(RacerSettings.DEFAULT_MIN_GROWTH_RATIO, saved.minGrowthRatio)
        // No drain windows, no drain; the reconcile is always queued.
        assertNull(QueuedWork.input("span-drain"))
        assertNotNull(QueuedWork.input("span-reconcile"))
    }

    @Test
    fun drainWindowsQueueTheDrainAndLeaveSettingsAndPauseAlone() {
        applier.apply(
            SettingsSyncManager.RemoteDirectives(
                recordingPausedOverride = null,
                desiredSettings = null,
                drainWindows = listOf(1_000L to 2_000L, 5_000L to null),
            ),
        )

        assertEquals(listOf("dataset=false", "livestream=null"), calls)
        assertEquals(RacerSettings.DEFAULT_CELL_DIFF_THRESHOLD, settings.cellDiffThreshold)
        assertNotNull(QueuedWork.input("span-drain"))
        assertNotNull(QueuedWork.input("span-reconcile"))
    }

    @Test
    fun livestreamOnlyBatchAppliesNothingElse() {
        val grant = LivestreamDirective.parse(JSONObject("""{"url":"srt://127.0.0.1:9000"}"""))
        applier.apply(
            SettingsSyncManager.RemoteDirectives(
                recordingPausedOverride = true,
                desiredSettings = JSONObject("""{"racer":{"cell_diff_threshold":20}}"""),
                datasetCaptureEnabled = true,
                drainWindows = listOf(1_000L to null),
                livestream = grant,
                livestreamOnly = true,
            ),
        )

        assertEquals(listOf("livestream=srt://127.0.0.1:9000"), calls)
        assertEquals(RacerSettings.DEFAULT_CELL_DIFF_THRESHOLD, settings.cellDiffThreshold)
        assertNull(QueuedWork.input("span-drain"))
        assertNull(QueuedWork.input("span-reconcile"))
    }
}
