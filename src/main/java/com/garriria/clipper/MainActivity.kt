package com.garriria.clipper

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.garriria.clipper.capture.CaptureSizeSelector
import com.garriria.clipper.databinding.ActivityMainBinding
import com.garriria.clipper.identity.InstallIdentityStore
import com.garriria.clipper.ml.BibCropMode
import com.garriria.clipper.ml.BibCropModeStore
import com.garriria.clipper.racer.RacerSettings
import com.garriria.clipper.status.AppVersionStatusStore
import com.garriria.clipper.status.ServerLinkStatusStore
import java.util.concurrent.Executors

/** The main screen and the hub that creates the app's parts and joins them. */
class MainActivity : ComponentActivity() {
    lateinit var binding: ActivityMainBinding
        private set

    private lateinit var racerSettings: RacerSettings
    private lateinit var bibCropModeStore: BibCropModeStore
    private lateinit var appVersionStatus: AppVersionStatusStore
    private lateinit var serverLinkStatus: ServerLinkStatusStore

    // The stores hold their listeners weakly, so the activity keeps them.
    private var appVersionListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var serverLinkListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    private val background = Executors.newSingleThreadExecutor()

    /** Capture sizes the camera and encoder can run, largest first; filled off the main thread. */
    @Volatile
    private var usableSizes: List<Size> = emptyList()

    /** The resolution chosen on the settings panel; null lets the selector pick. */
    @Volatile
    var preferredCaptureSize: Size? = null
        private set

    private val knobs = mutableListOf<Knob>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        racerSettings = RacerSettings.shared(this)
        bibCropModeStore = BibCropModeStore(this)
        appVersionStatus = AppVersionStatusStore(this)
        serverLinkStatus = ServerLinkStatusStore(this)

        binding.installIdText.text = getString(R.string.install_id, InstallIdentityStore(this).installId())
        appVersionListener = appVersionStatus.registerListener { runOnUiThread { refreshNotices() } }
        serverLinkListener = serverLinkStatus.registerListener { runOnUiThread { refreshNotices() } }
        refreshNotices()
        setUpSettingsPanel()
    }

    override fun onDestroy() {
        appVersionListener?.let(appVersionStatus::unregisterListener)
        serverLinkListener?.let(serverLinkStatus::unregisterListener)
        background.shutdown()
        super.onDestroy()
    }

    /** Shows the stored build rejection, link-blocked reason and last upload failure. */
    private fun refreshNotices() {
        val notices = buildList {
            if (appVersionStatus.isCurrentBuildRejected()) add(getString(R.string.notice_build_rejected))
            serverLinkStatus.linkBlockedReason()?.let { add(getString(R.string.notice_link_blocked, it)) }
            serverLinkStatus.lastUploadFailure()?.let { add(getString(R.string.notice_upload_failed, it.reason)) }
        }
        binding.statusBarFlags.text = notices.joinToString("\n")
        binding.statusBarFlags.visibility = if (notices.isEmpty()) View.GONE else View.VISIBLE
    }

    // region settings panel

    /** One SeekBar over [steps] even steps of a racer setting's range. */
    private inner class Knob(
        val seek: SeekBar,
        val label: TextView,
        val steps: Int,
        val read: () -> Float,
        val write: (Float) -> Unit,
        val min: Float,
        val max: Float,
        val describe: (Float) -> String,
    ) {
        fun show() {
            val value = read()
            seek.progress = Math.round((value - min) / (max - min) * steps)
            label.text = describe(value)
        }

        fun bind() {
            seek.max = steps
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (!fromUser) return
                    write(min + (max - min) * progress / steps)
                    label.text = describe(read())
                    racerSettings.save(this@MainActivity)
                }

                override fun onStartTrackingTouch(bar: SeekBar) = Unit

                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
            show()
        }
    }

    private fun setUpSettingsPanel() {
        val b = binding
        b.openSettingsButton.setOnClickListener { b.settingsPanel.visibility = View.VISIBLE }
        b.closeSettingsButton.setOnClickListener { b.settingsPanel.visibility = View.GONE }
        val s = racerSettings
        knobs += Knob(
            b.racerDiffThresholdSeek, b.racerDiffThresholdLabel,
            RacerSettings.CELL_DIFF_MAX - RacerSettings.CELL_DIFF_MIN,
            { s.cellDiffThreshold.toFloat() }, { s.cellDiffThreshold = Math.round(it) },
            RacerSettings.CELL_DIFF_MIN.toFloat(), RacerSettings.CELL_DIFF_MAX.toFloat(),
        ) { getString(R.string.label_cell_diff, Math.round(it)) }
        knobs += Knob(
            b.racerMinSizeSeek, b.racerMinSizeLabel, FLOAT_KNOB_STEPS,
            { s.minAreaFraction }, { s.minAreaFraction = it },
            RacerSettings.MIN_AREA_MIN, RacerSettings.MIN_AREA_MAX,
        ) { getString(R.string.label_min_area, it) }
        knobs += Knob(
            b.racerTravelSeek, b.racerTravelLabel, FLOAT_KNOB_STEPS,
            { s.minTravelFraction }, { s.minTravelFraction = it },
            RacerSettings.MIN_TRAVEL_MIN, RacerSettings.MIN_TRAVEL_MAX,
        ) { getString(R.string.label_min_travel, it) }
        knobs += Knob(
            b.racerGrowthSeek, b.racerGrowthLabel, FLOAT_KNOB_STEPS,
            { s.minGrowthRatio }, { s.minGrowthRatio = it },
            RacerSettings.MIN_GROWTH_MIN, RacerSettings.MIN_GROWTH_MAX,
        ) { getString(R.string.label_min_growth, it) }
        knobs.forEach { it.bind() }

        b.resetSettingsButton.setOnClickListener {
            s.resetToDefaults()
            s.save(this)
            showKnobs()
        }

        showBibCropMode()
        b.bibCropModeSelectButton.setOnClickListener {
            val modes = BibCropMode.entries
            bibCropModeStore.setMode(modes[(bibCropModeStore.mode().ordinal + 1) % modes.size])
            showBibCropMode()
        }

        b.resolutionSelectButton.setOnClickListener { stepResolution() }
        background.execute { usableSizes = CaptureSizeSelector(this).usableSizes() }
    }

    /** Moves every knob and label to the current racer settings. */
    fun showKnobs() = knobs.forEach { it.show() }

    private fun showBibCropMode() {
        binding.bibCropModeSelectButton.text = getString(R.string.bib_crop_mode, bibCropModeStore.mode().label)
    }

    /** Steps through auto and each usable capture size. */
    private fun stepResolution() {
        val sizes = usableSizes
        val next = sizes.indexOf(preferredCaptureSize) + 1
        preferredCaptureSize = sizes.getOrNull(next)
        binding.resolutionSelectButton.text = preferredCaptureSize
            ?.let { getString(R.string.resolution_value, it.width, it.height) }
            ?: getString(R.string.resolution_auto)
    }

    // endregion

    private companion object {
        const val FLOAT_KNOB_STEPS = 100
    }
}
