package com.garriria.clipper.ml;

// Binder interface of ScoringService (process ":scoring"): scores one window's tapped frames and
// returns the envelope JSON, or null when nothing was scored.
interface IScoringService {
    String scoreWindow(long windowStartMs, long windowEndMs, long eventStartMs, long eventEndMs,
            in long[] trackAnchorsMs, String tapDirPath, String bibCropMode);
}
