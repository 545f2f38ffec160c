package com.garriria.clipper.upload

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Call

/** Hard deadlines for single HTTP calls, whatever the client's own timeouts allow. */
object SpanHttp {
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "span-http-deadline").apply { isDaemon = true }
    }

    /** Cancels [call] once [deadlineMs] has passed; cancel the returned handle when the call ends. */
    fun armDeadline(call: Call, deadlineMs: Long): ScheduledFuture<*> =
        timer.schedule({ call.cancel() }, deadlineMs, TimeUnit.MILLISECONDS)
}
