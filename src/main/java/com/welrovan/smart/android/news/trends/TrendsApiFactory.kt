package com.welrovan.smart.android.news.trends

object TrendsApiFactory {
    private val dialCodes = mapOf("US" to "+1", "CA" to "+1", "IN" to "+91", "GB" to "+44", "DE" to "+49",
        "FR" to "+33", "ES" to "+34", "BR" to "+55", "ID" to "+62", "JP" to "+81")

    /** International dialling prefix of an ISO country code, "" when unknown. */
    @JvmStatic
    fun getDialCode(countryCode: String): String = dialCodes[countryCode.uppercase()] ?: ""
}
