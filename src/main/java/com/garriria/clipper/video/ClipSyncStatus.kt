/*
 * Lists the sync states a clip can be stored with; fromStorageValue maps unrecognized or null
 * strings to UNKNOWN rather than failing.
 */
package com.garriria.clipper.video

enum class ClipSyncStatus(val storageValue: String) {
    UNKNOWN("unknown"),
    NOT_QUEUED("not_queued"),
    PENDING("pending"),
    DEFERRED("deferred"),
    AWAITING_CLAIM("awaiting_claim"),
    SYNCED("synced"),
    FAILED("failed");

    companion object {
        fun fromStorageValue(value: String?): ClipSyncStatus {
            return entries.firstOrNull { it.storageValue == value } ?: UNKNOWN
        }
    }
}
