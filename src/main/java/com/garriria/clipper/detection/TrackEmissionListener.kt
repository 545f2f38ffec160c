package com.garriria.clipper.detection

/**
 * Receives track samples: the track's position and box in grid cells, its area, whether it is
 * held, whether it ever qualified, and the grid dimensions the coordinates refer to.
 */
internal interface TrackEmissionListener {
    /**
     * x, y, w and h are measured in cells of the gridCols×gridRows grid sent with the same sample.
     */
    fun onTrackSample(
        trackId: Int,
        epochMs: Long,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        area: Int,
        held: Boolean,
        everQualified: Boolean,
        gridCols: Int,
        gridRows: Int,
    )
}
