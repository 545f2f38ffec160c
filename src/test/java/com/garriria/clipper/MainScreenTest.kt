/*
 * Checks the main screen under Robolectric: each test builds MainActivity through its full setup,
 * then drives views through the binding and reads back what the settings, crop-mode and status
 * stores hold. The knob test calls the seek bar's listener itself and idles the main looper before
 * reading the stored setting. The notice test writes to the status stores once before launch and
 * once after, so the status bar flags must show state found at start-up and state changed while
 * the screen is up.
 */
package com.garriria.clipper

import android.view.View
import com.garriria.clipper.identity.InstallIdentityStore
import com.garriria.clipper.ml.BibCropMode
import com.garriria.clipper.ml.BibCropModeStore
import com.garriria.clipper.racer.RacerSettings
import com.garriria.clipper.status.AppVersionStatusStore
import com.garriria.clipper.status.ServerLinkStatusStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun screenStartsWithInstallId() {
        val activity = launch()
        val id = InstallIdentityStore(activity).installId()
        assertTrue(activity.binding.installIdText.text.toString().contains(id))
        assertEquals(View.GONE, activity.binding.settingsPanel.visibility)
        activity.binding.openSettingsButton.performClick()
        assertEquals(View.VISIBLE, activity.binding.settingsPanel.visibility)
    }

    @Test
    fun knobSavesSettingAndResetRestoresDefaults() {
        val activity = launch()
        val b = activity.binding
        b.racerDiffThresholdSeek.setProgress(b.racerDiffThresholdSeek.max, true)
        // SeekBar reports programmatic changes as not from the user; drive the listener as a drag would.
        shadowOf(b.racerDiffThresholdSeek).onSeekBarChangeListener
            .onProgressChanged(b.racerDiffThresholdSeek, b.racerDiffThresholdSeek.max, true)
        // Runs any work the listener posted to the main looper before the stored threshold is read
        // back.
        ShadowLooper.idleMainLooper()
        assertEquals(RacerSettings.CELL_DIFF_MAX, RacerSettings.load(activity).cellDiffThreshold)
        assertTrue(b.racerDiffThresholdLabel.text.contains("${RacerSettings.CELL_DIFF_MAX}"))

        b.resetSettingsButton.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(RacerSettings.DEFAULT_CELL_DIFF_THRESHOLD, RacerSettings.load(activity).cellDiffThreshold)
        // The seek bar's progress is the threshold less CELL_DIFF_MIN, so after reset it reads
        // DEFAULT_CELL_DIFF_THRESHOLD minus CELL_DIFF_MIN rather than the default itself.
        assertEquals(RacerSettings.DEFAULT_CELL_DIFF_THRESHOLD - RacerSettings.CELL_DIFF_MIN, b.racerDiffThresholdSeek.progress)
    }

    @Test
    fun bibCropButtonStepsAndPersistsMode() {
        val activity = launch()
        val before = BibCropModeStore(activity).mode()
        activity.binding.bibCropModeSelectButton.performClick()
        val after = BibCropModeStore(activity).mode()
        // One click steps to the next mode, and the modulo wraps the last entry back to the first:
        // with three entries, for example, ordinal 2 goes to 0.
        assertEquals(BibCropMode.entries[(before.ordinal + 1) % BibCropMode.entries.size], after)
        assertTrue(activity.binding.bibCropModeSelectButton.text.contains(after.label))
    }

    @Test
    fun storedRejectionAndLinkBlockShowNotices() {
        val context = RuntimeEnvironment.getApplication()
        // Stored before launch, so the notice can only come from what the screen reads when it
        // starts.
        AppVersionStatusStore(context).markCurrentBuildRejected()
        val activity = launch()
        val flags = activity.binding.statusBarFlags
        assertEquals(View.VISIBLE, flags.visibility)
        assertTrue(flags.text.contains(activity.getString(R.string.notice_build_rejected)))

        // Stored after launch; the idle below gives the running screen the chance to add the
        // reason to the flags.
        ServerLinkStatusStore(context).markLinkBlocked("install_revoked")
        ShadowLooper.idleMainLooper()
        assertTrue(flags.text.contains("install_revoked"))
    }
}
