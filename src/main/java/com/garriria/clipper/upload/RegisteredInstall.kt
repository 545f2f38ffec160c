package com.garriria.clipper.upload

/** The id and token of a registered install. */
data class RegisteredInstall(val installId: String, val installToken: String)
