/*
 * Adds a mobileuseruuid header to every outgoing OkHttp request, logs the path, status and elapsed
 * time, and turns any exception from the chain into a made-up 403 response instead of throwing. It
 * shares failure state with ApiService: a 200 resets errorCount, each exception raises it, and a
 * fourth consecutive failure sets errorOnIntercept so that ApiService.initClient rebuilds the
 * client with the same uuid and context.
 */
package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.os.SystemClock

import com.welrovan.smart.android.beta.common.Crash

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class ApiServiceInterceptor(private val context: Context, private val uuid: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val startTime = SystemClock.elapsedRealtime()
        return try {
            var request = chain.request()

            request = request.newBuilder()
                .addHeader("mobileuseruuid", uuid)
                .build()
            // Cleared on every attempt, so the flag is true only during the catch that triggered a
            // rebuild.
            ApiService.errorOnIntercept = false
            val response = chain.proceed(request)
            ApiService.logMessage("Java REQ ${request.url.encodedPath}=>  code: ${response.code}  : time:=> ${(SystemClock.elapsedRealtime() - startTime)}ms\"")
            // Only an exact 200 resets the count; other statuses neither reset nor raise it, since
            // only exceptions count as failures.
            if (response.code == 200) {
                ApiService.errorCount = 0
            }
            response
        } catch (e: Exception) {
            ApiService.errorCount ++
            // Too many consecutive failures: rebuild the client below
            if (ApiService.errorCount > 3) {
                ApiService.errorOnIntercept=true
            }
            val request = chain.request()
            ApiService.logMessage("Java Api Failed:=> ${request.url.encodedPath} : time:=> ${(SystemClock.elapsedRealtime() - startTime)}ms", true)
            if (request.url.encodedPath.contains("featured"))
                // Integer division gives whole minutes, e.g. 180000 ms since clientIntTime reports
                // "3 m".
                Crash.sendNonFatal(context, "${request.url.encodedPath} diff => ${(System.currentTimeMillis() - ApiService.clientIntTime) / 60000} m", e)
            if (ApiService.errorOnIntercept) ApiService.initClient(uuid, context)
            // Callers get an empty-bodied 403 with message "Interceptor Error" rather than an
            // exception.
            return Response.Builder()
                .request(request)
                .code(403)
                .message("Interceptor Error")
                .body("".toResponseBody(null))
                .protocol(Protocol.HTTP_1_1)
                .build()
        }
    }

}
