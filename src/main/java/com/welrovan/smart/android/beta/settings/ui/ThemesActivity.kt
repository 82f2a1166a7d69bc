/*
 * An activity built on DynamicThemesActivity that places banner, interstitial, rewarded and
 * app-open ads around the theme screen. On start it asks the application to show an app-open ad
 * once. The first contentLoaded call runs the consent form, and on success initAds loads a banner,
 * an interstitial and a rewarded ad. Banners and interstitials try AdMob first, throttled by the
 * companion's timestamps, and fall back to InMobi when throttled or when loading fails. Results
 * from child activities count toward showing an interstitial, and rewarded ads shown through
 * startWatch reload after each dismissal.
 */
package com.welrovan.smart.android.beta.settings.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.welrovan.smart.android.beta.BuildConfig
import com.welrovan.smart.android.beta.LauncherApplication
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.beta.utils.ConsentHelper
import com.welrovan.smart.android.beta.utils.InMobiManager
import com.welrovan.smart.android.beta.utils.OnAdDismissListener
import com.welrovan.smart.android.beta.utils.PermissionUtils
import com.welrovan.smart.android.beta.widget.R

import java.util.ArrayList
import java.util.TreeSet
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToInt

class ThemesActivity : DynamicThemesActivity() {
    private var mBannerAdmob: AdView? = null
    private var mBannerInMobi: InMobiBanner? = null
    /**
     * Counts activity results toward the every-third interstitial rule; only a successful InMobi
     * show resets it.
     */
    private var count = 0
    internal var mInterstitialAdMob: InterstitialAd? = null
    /**
     * Set once an AdMob interstitial is dismissed; nothing in this class sets it back to false, so
     * after that showInterstitials goes straight to InMobi.
     */
    internal var isAdMobClosed = false
    private var bannerParentLayout: FrameLayout? = null
    internal var hasRewardVideoLoaded = false
    private var loadingRewarded = false
    internal var mRewardedAd: RewardedAd? = null
    private var openAdShowing = false
    /**
     * Dismissal time of the last rewarded ad, used to hold back interstitials for two minutes
     * afterwards; zero until one is shown.
     */
    var lastRewardedShowTime: Long = 0
    var bannerCounter = 0
    /**
     * Cleared before each rewarded show and set in the reward callback, so the dismissal callback
     * reports whether this particular show paid out.
     */
    internal var rewardEarned = false

    private val mPreferences: SharedPreferences by lazy {
        applicationContext.getSharedPreferences("UserConfig", Context.MODE_PRIVATE)
    }
    /**
     * Lets initSplashAd get past its guard at most once per activity instance, although both
     * onStart and the consent flow call it.
     */
    private val isSplashInitializeCalled = AtomicBoolean(false)

    /**
     * Both checks are needed because earning the reward clears the flag while the ad object stays
     * set until dismissal.
     */
    override fun isRewardVideoLoaded(): Boolean
        = hasRewardVideoLoaded && mRewardedAd != null

    /**
     * If AdMob is off, the caller is told the reward was earned right away; with no loaded ad,
     * only the flag is cleared and the callback is not invoked.
     */
    override fun startWatch(callback: (Boolean) -> Unit) {
        if (!SharedValues.SHOW_ADMOB()) {
            callback(true)
            return
        }
        if (mRewardedAd != null) {
            // On dismissal the ad is dropped, the time is stored for the interstitial cooldown,
            // the caller gets the reward result, and the next rewarded ad is requested.
            mRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    mRewardedAd = null
                    lastRewardedShowTime = System.currentTimeMillis()
                    callback(rewardEarned)
                    loadReward()
                }
            }
            rewardEarned = false
            mRewardedAd?.show(this) {
                hasRewardVideoLoaded = false
                rewardEarned = true
                Log.d(TAG, "The user earned the reward.")
            }
        } else {
            hasRewardVideoLoaded = false
            Log.d(TAG, "The rewarded ad wasn't ready yet. loading =" + loadingRewarded)
        }
    }

    /**
     * Every child activity returning here counts as one result toward an interstitial.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        maybeShowInterstitialAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read after super.onCreate so the layout is in place; if the view is missing, loadBanner
        // returns early and initSplashAd skips the open ad.
        bannerParentLayout = findViewById(R.id.ad_parent)
    }

    override fun onDestroy() {
        destroyAd()
        val application = application
        if (application is LauncherApplication) {
            application.dismissOpenAd()
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Launches carrying the "from_theme" extra skip the app-open ad.
        if (intent.hasExtra("from_theme")) {
            return
        }
        if (SharedValues.SHOW_ADMOB()) {
            initSplashAd()
        }
    }

    /**
     * The result is kept only through the callbacks: a success stores the ad and sets the flag,
     * and a failure clears both.
     */
    fun loadReward() {
        if (!SharedValues.SHOW_ADMOB()) return
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(requireNotNull(this),
            "YOUR_REWARDED_AD_UNIT_ID",
            adRequest, object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mRewardedAd = null
                    hasRewardVideoLoaded = false
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Log.d(TAG, "Rewarded Ad was loaded.")
                    mRewardedAd = rewardedAd
                    hasRewardVideoLoaded = true
                }
            })
    }

    private fun initSplashAd() {
        if (!SharedValues.SHOW_ADMOB()) return
        // The flag is claimed before canLoadOpenAd, so a refusal there still uses up this
        // instance's one attempt.
        if (isSplashInitializeCalled.getAndSet(true)) {
            return
        }
        if (!canLoadOpenAd()) {
            return
        }
        if (bannerParentLayout != null) {
            val application = application as? LauncherApplication ?: return
            // contentLoaded runs either when the open ad is dismissed or at once when it could not
            // be shown, so the content flow goes on in both cases.
            application.showOpenAd(object : OnAdDismissListener {
                override fun onAdDismissed() {
                    contentLoaded()
                }

                override fun adShowed(succ: Boolean) {
                    openAdShowing = succ
                    if (!succ) {
                        contentLoaded()
                    }
                }

                override fun getActivity(): Activity {
                    return this@ThemesActivity
                }
            })
        }
    }

    private fun initAds() {
        loadBanner()
        loadInterstitials()
        loadReward()
    }

    // Skips interstitials shortly after a rewarded ad and only shows one every third result.
    private fun maybeShowInterstitialAd() {
        if (System.currentTimeMillis() - lastRewardedShowTime < 1L * 120L * 1000L) {
            return
        }
        // With count starting at 0, the third result triggers a show; because only the InMobi path
        // resets count, each later result tries again, limited by the 30-second gap in
        // showInterstitials.
        count++
        if (count >= 3 && isNetworkAvailable(applicationContext)) {
            showInterstitials()
        }
    }

    private fun loadBanner() {
        val adParent = bannerParentLayout ?: return

        // The old banner is cleared first, so the slot is empty even when ads are turned off.
        adParent.removeAllViews()

        if (!SharedValues.LAUNCHER_SHOW_ADS()) return

        bannerCounter++

        if (SharedValues.SHOW_ADMOB()) {
            // A throttled AdMob banner falls through to the InMobi banner below.
            if (shouldShowAdMobBanner()) {
                try {
                    mBannerAdmob = AdView(this)
                    val padding = dpToPx(16)
                    mBannerAdmob?.setAdSize(adSize)
                    mBannerAdmob?.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
                    adParent.setPadding(0, padding, 0, 0)
                    adParent.addView(mBannerAdmob, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER_HORIZONTAL))
                    mBannerAdmob?.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            super.onAdLoaded()
                            setAdMobBannerLoaded()
                        }

                        // The failed view is torn down on the UI thread before falling back to
                        // InMobi.
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            super.onAdFailedToLoad(loadAdError)
                            setAdMobBannerError()
                            runOnUiThread {
                                adParent.removeAllViews()
                                mBannerAdmob?.destroy()
                                mBannerAdmob = null
                                loadInMobiBanner()
                            }
                        }
                    }
                    mBannerAdmob?.loadAd(AdRequest.Builder().build())
                    // Returning here keeps InMobi from loading alongside a pending AdMob banner;
                    // an exception while building the view falls through to InMobi instead.
                    return
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        loadInMobiBanner()
    }

    private fun loadInMobiBanner() {
        // Without an initialized SDK no banner is placed, and the slot stays empty.
        if (!InMobiSdk.isSDKInitialized()) {
            return
        }
        bannerParentLayout?.removeAllViews()
        mBannerInMobi = InMobiBanner(this, BuildConfig.PLACEMENT_ID_BANNER)
        mBannerInMobi?.setListener(object : BannerAdEventListener() {
            override fun onAdLoadFailed(inMobiBanner: InMobiBanner,
                                        inMobiAdRequestStatus: InMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus)
                runOnUiThread {
                    bannerParentLayout?.removeAllViews()
                    mBannerInMobi?.destroy()
                    mBannerInMobi = null
                }
            }
        })
        // Scale a 320x50 banner to the full screen width.
        val defaultDisplay = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(outMetrics)
        // This is a width ratio, not display density: at 1080 px it is 3.375, giving a 1080 by 168
        // px banner.
        val density = outMetrics.widthPixels / 320f
        val width = (320f * density).toInt()
        val height = (50f * density).toInt()
        mBannerInMobi?.setBannerSize(width, height)
        val lp = FrameLayout.LayoutParams(width, height)
        bannerParentLayout?.addView(mBannerInMobi, lp)
        mBannerInMobi?.load()
    }

    private fun loadInterstitials() {
        if (!SharedValues.LAUNCHER_SHOW_ADS()) {
            return
        }
        // If AdMob is off or throttled, the else branch goes straight to the InMobi interstitial.
        if (SharedValues.SHOW_ADMOB() && shouldLoadAdMobInterstitial()) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        super.onAdLoaded(interstitialAd)
                        setAdMobInterstitialLoaded()
                        mInterstitialAdMob = interstitialAd
                        mInterstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                // After a dismissal, AdMob is no longer used for shows and InMobi
                                // is prepared for the next slot.
                                isAdMobClosed = true
                                try {
                                    runOnUiThread {
                                        if (!isFinishing) {
                                            loadOtherInterstitial()
                                        }
                                    }
                                    mInterstitialAdMob = null
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        setAdMobInterstitialError()
                        try {
                            runOnUiThread {
                                if (!isFinishing) {
                                    loadOtherInterstitial()
                                }
                            }
                        } catch (e: Exception) {
                        }

                    }

                })
        } else {
            loadOtherInterstitial()
        }
    }

    fun loadOtherInterstitial() {
        if (!SharedValues.LAUNCHER_SHOW_ADS()) {
            return
        }
        InMobiManager.instance().init(this)
    }

    private fun showInterstitials(): Boolean {
        if (!SharedValues.LAUNCHER_SHOW_ADS()) {
            return false
        }
        // The 30-second gap is measured only from AdMob shows, because the InMobi path resets
        // count instead of the timestamp.
        if (System.currentTimeMillis() - lastInterstitialTime < 30L * 1000L) {
            return false
        }
        if (!isAdMobClosed && mInterstitialAdMob != null) {
            mInterstitialAdMob!!.show(this)
            lastInterstitialTime = System.currentTimeMillis()
            return true
        }
        if (InMobiManager.instance().show(this)) {
            count = 0
            return true
        }
        return false
    }

    private fun destroyAd() {
        if (!SharedValues.LAUNCHER_SHOW_ADS()) return
        if (SharedValues.SHOW_INMOBI()) mBannerInMobi?.destroy()
        if (SharedValues.SHOW_ADMOB()) mBannerAdmob?.destroy()
    }

    private val adSize: AdSize
        private get() {
            val displayMetrics = resources.displayMetrics
            // Converts the screen width to dp for the adaptive banner, e.g. 1080 px at density
            // 2.625 gives 411 dp.
            val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                    adWidth)
        }

    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        // For example, 16 dp at density 2.625 rounds to 42 px.
        return (dp.toFloat() * density).roundToInt()
    }

    override fun contentLoaded() {
        // The flag is set before the consent flow starts, so a re-entry from the open-ad listener
        // goes straight to the superclass.
        if (!hasInitializedBefore) {
            hasInitializedBefore = true
            ConsentHelper.initConsentForm(this) { successful ->
                if (successful) {
                    initAds()
                    initSplashAd()
                    PermissionUtils.onApplyPostNotificationPermission(this@ThemesActivity)
                }
                // The superclass continues once the consent form finishes, whether or not it
                // succeeded; ads and the notification permission are set up only on success.
                super@ThemesActivity.contentLoaded()
            }
        } else {
            super.contentLoaded()
        }
    }

    /**
     * On the first call after install, the current time is stored and nothing else happens; later
     * calls go further only when more than 86,400,000 ms (24 hours) have passed and the network is
     * up.
     */
    override fun onLoadCompleted(hasInternet: Boolean) {
        Log.e("AA", ":onLoadCompleted: " + hasInternet + " " + SystemClock.elapsedRealtime())
        if (intent.hasExtra("from_theme")) {
            return
        }
        if (!isDestroyed && !isFinishing) {
            val timeThemeDialog = mPreferences.getLong("time_theme_dialog", 0)
            if (timeThemeDialog == 0L) {
                mPreferences.edit().putLong("time_theme_dialog", System.currentTimeMillis()).apply()
                return
            }
            if (System.currentTimeMillis() - timeThemeDialog > 24L * 3600L * 1000L && isNetworkAvailable(
                    applicationContext)) {
                val packagesRecommended: List<String> = ArrayList(
                        mPreferences.getStringSet("packages_recommeded", TreeSet()))
            }
        }
    }

    companion object {
        const val TAG = "ThemesActivity "
        /**
         * Companion fields, so throttling state is shared by every instance of this activity in
         * the process.
         */
        private var lastAdMobInterstitialAdTime: Long = 0
        private var lastAdMobInterstitialAdTimeError: Long = 0
        private var lastAdMobBannerAdTime: Long = 0
        private var lastAdMobBannerAdTimeError: Long = 0
        /**
         * After an error, the next attempt waits 300,000 ms from it; otherwise 120,000 ms from the
         * last success. With both times at 0, the first call passes.
         */
        fun shouldLoadAdMobInterstitial(): Boolean {
            return if (lastAdMobInterstitialAdTimeError > 0) {
                System.currentTimeMillis() - lastAdMobInterstitialAdTimeError > 5 * 60 * 1000
            } else System.currentTimeMillis() - lastAdMobInterstitialAdTime > 2 * 60 * 1000
        }

        /**
         * Clearing the error time moves the throttle back to the two-minute rule measured from
         * this success.
         */
        fun setAdMobInterstitialLoaded() {
            lastAdMobInterstitialAdTimeError = 0L
            lastAdMobInterstitialAdTime = System.currentTimeMillis()
        }

        fun setAdMobInterstitialError() {
            lastAdMobInterstitialAdTimeError = System.currentTimeMillis()
        }

        fun shouldShowAdMobBanner(): Boolean {
            return if (lastAdMobBannerAdTimeError > 0) {
                System.currentTimeMillis() - lastAdMobBannerAdTimeError > 5 * 60 * 1000
            } else System.currentTimeMillis() - lastAdMobBannerAdTime > 2 * 60 * 1000
        }

        fun setAdMobBannerLoaded() {
            lastAdMobBannerAdTime = System.currentTimeMillis()
            lastAdMobBannerAdTimeError = 0L
        }

        fun setAdMobBannerError() {
            lastAdMobBannerAdTimeError = System.currentTimeMillis()
        }

        /**
         * The time of the last AdMob interstitial show, shared across instances so a new activity
         * also keeps the 30-second gap.
         */
        var lastInterstitialTime: Long = 0
    }
}
