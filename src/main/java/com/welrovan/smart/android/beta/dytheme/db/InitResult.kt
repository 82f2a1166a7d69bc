/*
 * Result values of an init call: one success value and four failure values.
 */
package com.welrovan.smart.android.beta.dytheme.db

enum class InitResult {
    SUCCESS, ATTEMPT_FAILED, FAILED, FAILED_NO_NETWORK, FAILED_NO_TOKEN
}
