/*
 * Maps wire strings to capture intents; any unrecognized or null value falls back to EVENT.
 */
package com.garriria.clipper.video

enum class CaptureIntent(val wireValue: String) {
    EVENT("event"),
    DISCARD("discard");

    companion object {
        fun fromWireValue(value: String?): CaptureIntent {
            return entries.firstOrNull { it.wireValue == value } ?: EVENT
        }
    }
}
