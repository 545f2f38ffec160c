// Stand-in for io.github.thibaultbee.srtdroid.core.enums.SockOpt of srtdroid-core 1.9.5 (only the
// options the app sets). Test class path only; the app build keeps the real srtdroid.
package io.github.thibaultbee.srtdroid.core.enums

enum class SockOpt {
    TRANSTYPE,
    PAYLOADSIZE,
    CONNTIMEO,
    LATENCY,
    SNDTIMEO,
    PASSPHRASE,
    STREAMID,
}
