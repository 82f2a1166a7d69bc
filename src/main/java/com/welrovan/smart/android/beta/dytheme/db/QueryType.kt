/*
 * Says which of four attributes a list query filters by.
 */
package com.welrovan.smart.android.beta.dytheme.db

enum class QueryType {
    CATEGORY, COLOR, TAG, AUTHOR
}
