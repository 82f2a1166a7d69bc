/*
 * Loads and shows one app-open ad, and only while the current activity is a ThemesActivity, pacing
 * both loads and shows by timestamps. showOpenAd counts a visit, shows a cached ad once 15 minutes
 * have passed since the last show, and otherwise may start a load; initBeforeShow can start a load
 * ahead of that. fetchAd and the ad callbacks keep loadTime, lastRequestTime, lastShowTime and
 * skipCount in step with the ad object held here; these are static, so every instance shares them.
 */
package com.welrovan.smart.android.beta.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.welrovan.smart.android.beta.LauncherApplication;
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity;

@SuppressWarnings("ALL")
public class AppOpenManager {
    private static final String LOG_TAG = "AppOpenManager";
    private AppOpenAd appOpenAd = null;
    private boolean isLoadingAd = false;
    /**
     * Static, so a show started through one instance blocks showing through any other until the
     * dismiss or failure callback clears it.
     */
    private static boolean isShowingAd = false;
    private final LauncherApplication myApplication;
    private Activity currentActivity;
    /**
     * Zero means no ad is loaded and still unshown; it is set when a load succeeds and cleared on
     * a failed load, a failed show or a completed show.
     */
    private static long loadTime = 0;
    private static long lastRequestTime = 0;
    /**
     * Counts visits; while nothing has been loaded or shown, shouldLoad turns true only once this
     * exceeds 1. It is reset when an ad is shown.
     */
    private static int skipCount=0;
    public AppOpenManager(LauncherApplication myApplication) {
        this.myApplication = myApplication;
    }

    /**
     * The count only rises when a load is allowed, so on a fresh start (skipCount 0, no times set)
     * this call does nothing.
     */
    public void initBeforeShow(ThemesActivity themesActivity){
        if (shouldLoad()) {
            skipCount++;
            fetchAd();
        }
    }
    public void showOpenAd(final OnAdDismissListener onAdDismissListener) {
        // The listener supplies the activity the ad will be shown over; it is kept for the later
        // appOpenAd.show call.
        currentActivity=onAdDismissListener.getActivity();
        if (!(currentActivity instanceof ThemesActivity)){
            return;
        }
        skipCount++;
        // On a fresh start lastShowTime is 0, so shouldShow is true and the call reaches
        // showAdIfAvailable, which fetches because no ad is cached yet.
        if (shouldShow()){
            showAdIfAvailable(onAdDismissListener);
        }else if (shouldLoad()){
            fetchAd();
        }
    }




    private void showAdIfAvailable(final OnAdDismissListener dismissListener) {
        if (isShowingAd) {
            Log.d(LOG_TAG, "The app open ad is already showing.");
            return;
        }
        // With no fresh ad, the caller is told at once that nothing was shown, and a load is tried
        // for the next visit.
        if (!isAdAvailable()) {
            Log.d(LOG_TAG, "The app open ad is not ready yet.");
            dismissListener.adShowed(false);
            fetchAd();
            return;
        }
        if (!isShowingAd && isAdAvailable()) {
            Log.d(LOG_TAG, "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            appOpenAd = null;
                            dismissListener.onAdDismissed();
                            isShowingAd = false;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Clearing loadTime makes shouldLoad fall back to the time of the last
                            // show or to skipCount.
                            loadTime=0;
                            isShowingAd = false;
                            appOpenAd = null;
                            dismissListener.adShowed(false);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                            // Starts the 15-minute gap that shouldShow enforces and the 10-minute
                            // gap that shouldLoad uses once loadTime is cleared.
                            lastShowTime=System.currentTimeMillis();
                            loadTime=0;
                            dismissListener.adShowed(true);
                            skipCount=0;
                        }
                    };

            // Set before show() so that a second call arriving before the showed callback returns
            // early instead of showing the same ad twice.
            isShowingAd = true;
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);

        } else {
            Log.d(LOG_TAG, "Can not show ad.");
            fetchAd();
        }
    }
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private void fetchAd() {
        // A load is refused while a fresh ad is cached, while one is in flight, or within 10
        // minutes of the last request; the request time is stamped before loading, so a failed
        // load also waits out that gap.
        if (isAdAvailable() || shouldSkip() || isLoadingAd) {
            return;
        }
        isLoadingAd = true;
        lastRequestTime=System.currentTimeMillis();
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                        loadTime = System.currentTimeMillis();
                        isLoadingAd = false;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        loadTime=0;
                        isLoadingAd = false;
                    }


                };
        AdRequest request = getAdRequest();
        AppOpenAd.load(myApplication, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    private boolean isAdAvailable() {
        // An ad older than 3 hours (3 × 3,600,000 = 10,800,000 ms) counts as unavailable, though
        // it stays in appOpenAd until a new load replaces it.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(3);
    }
    public void hideAd(){
        currentActivity=null;
    }


    private static boolean wasLoadTimeLessThanNHoursAgo(int numHours) {
        long dateDifference = (System.currentTimeMillis() - loadTime);
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }
    /**
     * Before any request, loadTime is also 0, so the gap equals the current clock value and the
     * first load is let through.
     */
    private static boolean shouldSkip() {
        long dateDifference = 0;
        if (lastRequestTime>0){
            dateDifference = (System.currentTimeMillis() - lastRequestTime);
        }else {
            dateDifference=(System.currentTimeMillis() - loadTime);
        }
        long skip=10*60*1000;
        return (dateDifference < skip);
    }

    private static long lastShowTime=0;
    /**
     * With an unshown ad loaded, a reload is allowed after 12 minutes; with none loaded, 10
     * minutes after the last show; before any show, from the second counted visit. Example:
     * skipCount 2 with both times 0 gives 2 > 1, so true.
     */
    private static boolean shouldLoad() {
        long dateDifference = 0;
        if (loadTime>0){
            dateDifference = (System.currentTimeMillis() - loadTime);
            long skip=12*60*1000;
            return (dateDifference > skip);
        }else {
            if (lastShowTime>0){
                dateDifference = (System.currentTimeMillis() - lastShowTime);
                long skip=10*60*1000;
                return (dateDifference > skip);
            }else {
                return skipCount>1;
            }
        }

    }
    /**
     * Because lastShowTime starts at 0, the first call in a process is always allowed.
     */
    private static boolean shouldShow() {
        long dateDifference = (System.currentTimeMillis() - lastShowTime);
        long skip=15*60*1000;
        return (dateDifference > skip);
    }
}
