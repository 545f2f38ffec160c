// Stand-in for io.github.thibaultbee.srtdroid.core.enums.Transtype of srtdroid-core 1.9.5 (only the
// value the app sets). Test class path only; the app build keeps the real srtdroid.
package io.github.thibaultbee.srtdroid.core.enums

enum class Transtype {
    LIVE,
}
