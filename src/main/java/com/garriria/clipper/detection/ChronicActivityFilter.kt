package com.garriria.clipper.detection

/**
 * Rejects chronically active cells by an exponential moving average of each cell's change history.
 *
 * Each call every cell is scored as `activity = activity*(1-alpha) + changed*alpha`; a changed cell
 * whose score is above [muteThreshold] is muted — cleared from the mask — until its score decays
 * back under it. Brief motion barely raises a cell's score, while cells that keep changing settle
 * above the threshold.
 *
 * Activity is tracked per grid size; a grid size change just recreates the state and the cells
 * re-learn their status.
 */
internal class ChronicActivityFilter(
    private val alpha: Float = DEFAULT_ALPHA,
    private val muteThreshold: Float = DEFAULT_MUTE_THRESHOLD,
) {

    private var activity = FloatArray(0)

    /** Cells muted on the last [apply]. */
    var mutedCells = 0
        private set

    /**
     * Mutes chronic cells in [changed] in place (entries flip true→false) and updates the
     * activity history with the mask as it was before muting. Returns the surviving changed-cell
     * count.
     */
    fun apply(changed: BooleanArray, total: Int): Int {
        // A size change discards all history, and every cell starts again at 0.
        if (activity.size != total) activity = FloatArray(total)
        val keep = 1f - alpha
        var sum = 0
        var killed = 0
        for (i in 0 until total) {
            // With the default alpha of 1/300, a cell that changes on every call from zero passes
            // 0.7 after about 361 calls.
            val a = activity[i] * keep + if (changed[i]) alpha else 0f
            activity[i] = a
            if (changed[i]) {
                // The score uses the unmuted mask, so a muted cell that keeps changing stays
                // muted. It is released only after its score decays to 0.7 or less.
                if (a > muteThreshold) {
                    changed[i] = false
                    killed++
                } else {
                    sum++
                }
            }
        }
        mutedCells = killed
        return sum
    }

    fun reset() {
        // The array size is kept, and only the history is cleared.
        activity.fill(0f)
        mutedCells = 0
    }

    private companion object {
        const val DEFAULT_ALPHA = 1f / 300f
        const val DEFAULT_MUTE_THRESHOLD = 0.7f
    }
}
