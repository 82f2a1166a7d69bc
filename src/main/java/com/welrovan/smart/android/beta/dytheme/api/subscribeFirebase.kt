/*
 * A suspending wrapper that passes the code straight to ApiService.subscribe.
 */
package com.welrovan.smart.android.beta.dytheme.api

suspend fun subscribeFirebase(code:String){
    ApiService.subscribe(code)
}
