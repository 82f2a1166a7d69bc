/*
 * Makes sure ApiService has a database, then calls ApiService.init and decides from each
 * InitResult whether to stop or retry. ATTEMPT_FAILED and FAILED_NO_NETWORK end at once.
 * FAILED_NO_TOKEN waits 500 ms and resets the attempt count to 1, so it retries for as long as the
 * coroutine stays active. Any other failure raises the count to 2 and gives up. Every exit clears
 * ApiService.initializing.
 */
package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.os.SystemClock

import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.initDy(context: Context) {
    if (!ApiService.hasDatabase()) {
        ApiService.database = DyThemesDatabase.getDatabase(context)
    }
    var initAttempt = 1
    if (isActive) {
        if (initAttempt < 2) {
            var startTimeInit = SystemClock.elapsedRealtime()
            var initResult = ApiService.init(context, initAttempt)
            ApiService.logMessage("Initializing dy result:=> $initResult: time:=> ${(SystemClock.elapsedRealtime() - startTimeInit)}ms")
            // Results are compared by identity, which works because InitResult values are single
            // instances.
            while (initResult !== InitResult.SUCCESS) {
                var initializationDelay = 100L
                if (initResult === InitResult.ATTEMPT_FAILED || initResult === InitResult.FAILED_NO_NETWORK) {
                    ApiService.logMessage("Initialization dy timeout")
                    ApiService.initializing = false
                    return
                }
                initAttempt++
                // No token yet: wait and start counting attempts again
                if (initResult === InitResult.FAILED_NO_TOKEN) {
                    initializationDelay = 500L
                    initAttempt = 1
                    delay(initializationDelay)
                }
                if (isActive) {
                    // Worked through: an unknown failure makes initAttempt 2, so the else branch
                    // returns; FAILED_NO_TOKEN makes it 2, then resets it to 1, so init runs
                    // again.
                    if (initAttempt < 2) {
                        startTimeInit = SystemClock.elapsedRealtime()
                        initResult = ApiService.init(context, initAttempt)
                        ApiService.logMessage("Initializing dy result:=> $initResult: time:=> ${(SystemClock.elapsedRealtime() - startTimeInit)}ms")
                    } else {
                        ApiService.initializing = false
                        return
                    }
                } else {
                    ApiService.initializing = false
                    return
                }
            }
            ApiService.logMessage("Initialization dy success")
        }

    }
    // Reached after success, or when the scope was already inactive before the first attempt.
    ApiService.initializing = false
}
