/*
 * A single-method interface, so a lambda can serve as the observer.
 */
package com.welrovan.smart.android.beta.dytheme.api

/** Told on the main thread when a repository starts (true) or ends (false) loading. */
fun interface RxUpdateObserver {
    fun onUpdate(loading: Boolean)
}
