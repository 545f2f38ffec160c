package com.garriria.clipper.ml

/**
 * Which figure-box regions ("torso", "plate", "bike") feed bib recognition.
 */
enum class BibCropMode(val wire: String, val label: String) {
    /**
     * Each mode reads every region the previous one reads, plus one more.
     */
    TORSO("torso", "Torso only — runners"),
    PLATE("plate", "Torso + plate — seated riders"),
    ALL("all", "Torso + plate + bike — all racers"),
    ;

    /** Whether a figure-box region name ("torso"/"plate"/"bike") is read. */
    fun includes(region: String): Boolean = when (region) {
        "torso" -> true
        "plate" -> this != TORSO
        "bike" -> this == ALL
        else -> false
    }

    companion object {
        /**
         * Null or unrecognised stored values fall back to DEFAULT.
         */
        fun fromWire(wire: String?): BibCropMode =
            entries.find { it.wire == wire } ?: DEFAULT

        /** Default when no stored choice matches. */
        val DEFAULT = ALL
    }
}
