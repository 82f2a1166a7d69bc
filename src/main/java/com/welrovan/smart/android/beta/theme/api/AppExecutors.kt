/*
 * One shared holder of three execution paths: a single io thread, a three-thread network pool and
 * the main-thread Handler. Callers hand over Runnables and get no handle back.
 */
package com.welrovan.smart.android.beta.theme.api

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Background threads for disk and network work, and a way back to the main thread. */
object AppExecutors {

    /**
     * Each factory has its own counter, giving names such as io-1 or network-3. The threads are
     * daemons, so they do not keep the process alive.
     */
    private fun factory(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { r -> Thread(r, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
    }

    /**
     * Single thread: io tasks never overlap and run in the order they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor(factory("io"))
    /**
     * At most three network requests run at once; more wait in the queue.
     */
    private val network: ExecutorService = Executors.newFixedThreadPool(3, factory("network"))
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Disk and database work, one task after another. */
    fun executeOnIoThread(runnable: Runnable) = io.execute(runnable)

    fun executeOnNetworkThread(runnable: Runnable) = network.execute(runnable)

    /** Posted to the main thread, also when called from it. */
    fun executeOnMainThread(runnable: Runnable) {
        main.post(runnable)
    }
}
