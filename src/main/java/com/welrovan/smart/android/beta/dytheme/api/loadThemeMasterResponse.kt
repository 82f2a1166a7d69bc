/*
 * Posts the given body through ApiService's getThemesMasterUpdated call, throwing
 * NullPointerException if apiService is still null.
 */
package com.welrovan.smart.android.beta.dytheme.api

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response

suspend fun loadThemeMasterResponse(requestBody: RequestBody): Response<ResponseBody> {
    return  ApiService.apiService!!.getThemesMasterUpdated(requestBody)
}
