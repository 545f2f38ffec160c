package com.garriria.clipper

import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.schedulers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executor

/**
 * A WorkManager for tests that keeps enqueued work queued: no scheduler runs it, and its
 * executors and in-memory database run on the calling thread.
 */
object QueuedWork {
    fun install(context: Context) {
        val direct = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(
                context, config, WorkManagerTaskExecutor(direct),
                WorkDatabase.create(context, direct, config.clock, true),
                schedulersCreator = schedulers(),
            ),
        )
    }

    fun uninstall() {
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
    }

    /** The input of the work queued under [uniqueName], or null when there is none. */
    fun input(uniqueName: String): Data? {
        val workManager = WorkManagerImpl.getInstance()!!
        val info = workManager.getWorkInfosForUniqueWork(uniqueName).get().singleOrNull() ?: return null
        return workManager.workDatabase.workSpecDao().getWorkSpec(info.id.toString())!!.input
    }
}
