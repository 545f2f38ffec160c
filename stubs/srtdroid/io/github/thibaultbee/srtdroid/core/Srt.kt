// Stand-in for io.github.thibaultbee.srtdroid.core.Srt of srtdroid-core 1.9.5, whose native libsrt
// cannot load on this host. Test class path only; the app build keeps the real srtdroid.
package io.github.thibaultbee.srtdroid.core

object Srt {
    /** Plain UDP keeps no library state, so there is nothing to set up: 0, as srt_startup()
     *  returns on success. */
    fun startUp(): Int = 0
}
