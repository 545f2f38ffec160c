// Stand-in for io.github.thibaultbee.srtdroid.core.models.Stats of srtdroid-core 1.9.5 (only the
// fields the app reads, with the real types). Test class path only; the app build keeps the real
// srtdroid.
package io.github.thibaultbee.srtdroid.core.models

data class Stats(
    val msRTT: Double,
    val mbpsSendRate: Double,
    val pktSndLossTotal: Int,
    val pktRetransTotal: Int,
    val byteSndBuf: Int,
    val byteAvailSndBuf: Int,
)
