package com.garriria.clipper

import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.schedulers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.common.util.concurrent.Futures
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers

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

    /** Parameters for running a worker's doWork() by hand, its executors on the calling thread. */
    fun parameters(input: Data = Data.EMPTY, id: UUID = UUID.randomUUID()): WorkerParameters {
        val direct = Executor { it.run() }
        return WorkerParameters(
            id, input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            direct, Dispatchers.Default, WorkManagerTaskExecutor(direct), NO_FACTORY,
            { _, _, _ -> Futures.immediateVoidFuture() }, { _, _, _ -> Futures.immediateVoidFuture() },
        )
    }

    private val NO_FACTORY = object : WorkerFactory() {
        override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
    }

    /** The input of the work queued under [uniqueName], or null when there is none. */
    fun input(uniqueName: String): Data? {
        val workManager = WorkManagerImpl.getInstance()!!
        val info = workManager.getWorkInfosForUniqueWork(uniqueName).get().singleOrNull() ?: return null
        return workManager.workDatabase.workSpecDao().getWorkSpec(info.id.toString())!!.input
    }
}
