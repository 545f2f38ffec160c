/*
 * Pairs an install ID with a token that may be absent.
 */
package com.garriria.clipper.identity

data class InstallCredentials(
    val installId: String,
    val installToken: String?,
)
