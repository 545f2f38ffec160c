/*
 * An ingest either grants an optional STS grant or is held with an optional reason.
 */
package com.garriria.clipper.upload

sealed class IngestResult {
    data class Granted(val clipId: String, val stsGrant: StsGrant?) : IngestResult()
    data class Held(val clipId: String, val reason: String?) : IngestResult()
}
