package com.welrovan.smart.android.beta.utils

/** The themes screen's name for the InMobi interstitial manager the settings screen uses. */
typealias InMobiManager = InMobiSettingsManager
