package com.garriria.clipper.upload

/** A linked install's id and token, as the span upload code names [RegisteredInstall]. */
typealias LinkedInstall = RegisteredInstall
