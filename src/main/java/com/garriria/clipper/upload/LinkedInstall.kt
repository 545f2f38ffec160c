package com.garriria.clipper.upload

/** The span design's name for a linked install's id and token; the clip design calls it [RegisteredInstall]. */
typealias LinkedInstall = RegisteredInstall
