/*
 * Hosts the settings screen. It picks a dark or light theme from stored preferences before
 * inflating its layout and adds the root settings fragment on a fresh start. Once the consent flow
 * allows it, it loads a banner and an interstitial. Banners try AdMob first and fall back to
 * InMobi, and interstitials are loaded early and shown on every second return to the root list or
 * from the about screen. Activity and permission results are routed to whichever permission or
 * lock-screen fragment is found by tag, and the static isDark snapshot lets a return from the
 * themes screen decide whether to rebuild the activity.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.welrovan.smart.android.beta.BuildConfig;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.ThemeSettings;
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;
import com.welrovan.smart.android.beta.utils.ConsentHelper;
import com.welrovan.smart.android.beta.utils.InMobiSettingsManager;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.utils.Tool;
import com.welrovan.smart.androidx.themepack.CustomIconUtils;

public class SettingsActivity extends LocalizationFragmentActivity {
    private InterstitialAd mInterstitialAdMob;
    /**
     * Once an AdMob interstitial has been dismissed, this stays true for the life of the activity
     * instance, so showInterstitials from then on only tries InMobi.
     */
    private boolean isAdMobClosed = false;
    /**
     * Theme chosen in onCreate. Being static, it is shared by every instance and is compared with
     * ThemeUtils.isDark when the themes screen returns.
     */
    private static boolean isDark;
    protected static final String TAG = "TAG";
    private AdView mBannerAdmob;
    private InMobiBanner mBannerInMobi;

    /**
     * Static, so it counts banner loads across all instances of this activity; it is only ever
     * incremented.
     */
    static int bannerCounter = 0;

    public static String EXTRA_ID = "_EXTRA_RESID";

    private FrameLayout bannerParentLayout;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The toolbar home button is routed through onBackPressed, so it gets the same fragment
        // refresh and ad logic as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences pref = getSharedPreferences("UserConfig", Context.MODE_PRIVATE);
        // A stored "dark" flag wins; when none is stored, the default comes from
        // CustomIconUtils.isDarkTheme.
        ThemeUtils.isDark = pref.getBoolean("dark", CustomIconUtils.isDarkTheme(this));
        isDark = ThemeUtils.isDark;
        updateThemeMode(ThemeUtils.isDark);
        // The theme is set before setContentView inflates the layout, so the inflated views pick
        // up its style attributes.
        setTheme(ThemeUtils.isDark ? com.welrovan.smart.android.beta.theme.R.style.LauncherSettings_Dark
                : com.welrovan.smart.android.beta.theme.R.style.LauncherSettings_Light);
        super.onCreate(savedInstanceState);
        setContentView(com.welrovan.smart.android.beta.widget.R.layout.activity_settings);


        AppSettings.get(getApplicationContext());
        // Theme settings are initialised only when nothing has loaded them yet.
        if (ThemeSettings.get() == null) {
            CustomIconUtils.initThemeSettings(this);
        }
        // set fragment
        if (savedInstanceState == null) {
            // Runs only on a fresh start: after a configuration change the fragment manager
            // restores the existing fragment, and adding another here would stack a second copy.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The root fragment is added without addToBackStack, so the back stack counts only the
            // screens opened on top of it.
            ft.add(com.welrovan.smart.android.beta.widget.R.id.content_settings, new SettingsFragment(), "tag_main");
            ft.commit();

            CustomIconUtils.updateShared(this);
        }

        bannerParentLayout = findViewById(com.welrovan.smart.android.beta.widget.R.id.ad_parent);

        // Ads and the notification permission prompt are requested only when the consent callback
        // reports that ads may be requested; on false, none of the three calls runs.
        ConsentHelper.initConsentForm(this, canRequestAds -> {
            if (canRequestAds) {
                loadInterstitials();
                loadBanner();
                PermissionUtils.onApplyPostNotificationPermission(SettingsActivity.this);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // With one entry, this press returns to the root settings list, so the title and up button
        // are reset and an interstitial may be shown. With more entries, fragments found by these
        // tags are refreshed before the pop.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 1) {
            setTitle(com.welrovan.smart.android.beta.snakegame.R.string.title_cmm_setting);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            maybeShowInterstitialAd();
        } else if (count > 1) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_hideapps");
            if (fragment != null) {
                fragment.onResume();
            }
            fragment = getSupportFragmentManager().findFragmentByTag("tag_hiddenapps");
            if (fragment instanceof HiddenAppsFragment) {
                ((HiddenAppsFragment) fragment).reload();
            }
            fragment = getSupportFragmentManager().findFragmentByTag("tag_search");
            if (fragment != null) {
                fragment.onResume();
            }
            fragment = getSupportFragmentManager().findFragmentByTag("tag_applocked");
            if (fragment instanceof LockedAppsFragment) {
                ((LockedAppsFragment) fragment).onResume();
            }
            fragment = getSupportFragmentManager().findFragmentByTag("tag_applock");
            if (fragment != null) {
                fragment.onResume();
            }
        }
        // The actual fragment pop, or finishing the activity when the stack is empty, happens here
        // after the checks above.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a return from the themes screen, the activity is rebuilt only if the dark flag
        // changed (for example, isDark false and ThemeUtils.isDark now true), and the other
        // handlers are skipped.
        if (requestCode == SettingsFragment.REQUEST_THEMES) {
            if (isDark != ThemeUtils.isDark) {
                recreate();
            }
            return;
        }
        // Order matters: a present permission fragment takes every other result. Otherwise the
        // lock-screen fragment gets the first chance, and only an unhandled REQUEST_ABOUT result
        // leads to an interstitial.
        PermissionsCheckFragment permissionsFragment = getPermissionCheckFragment();
        if (permissionsFragment != null) {
            permissionsFragment.onActivityResultHandle(requestCode, resultCode, data);
        } else {
            LockSettingFragment lockFragment = getLockSettingsFragment();
            if (lockFragment == null || !lockFragment.onActivityResultHandle(requestCode, resultCode, data)) {
                if (requestCode == SettingsFragment.REQUEST_ABOUT) {
                    maybeShowInterstitialAd();
                }
            }
        }
    }

    LockSettingFragment getLockSettingsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_lockscreen");
        if (fragment instanceof LockSettingFragment) {
            return (LockSettingFragment) fragment;
        }
        return null;
    }


    PermissionsCheckFragment getPermissionCheckFragment() {
        // Returns null when no fragment carries the "tag_permission" tag.
        return (PermissionsCheckFragment) getSupportFragmentManager().findFragmentByTag("tag_permission");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result goes to the shared utility and then to each of the two fragments
        // that is present, not just to the first one found.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        LockSettingFragment lockFragment = getLockSettingsFragment();
        if (lockFragment != null) {
            lockFragment.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
        }
        PermissionsCheckFragment permissionsFragment = getPermissionCheckFragment();
        if (permissionsFragment != null) {
            permissionsFragment.onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases whichever of the two banner views was created.
        destroyAd();
    }

    private int count = 0;

    /**
     * Only every second call tries to show an ad: calls 1 and 3 do nothing, while calls 2 and 4
     * show one if the network is up.
     */
    private void maybeShowInterstitialAd() {
        count++;
        if (count % 2 == 0) {
            if (Tool.isNetworkAvailable(this)) {
                // showInterstitials returns false when neither network had an ad ready to show.
                if (!showInterstitials()) {
                    loadAppNextInterstitials();
                }
            }
        }
    }

    private void loadBanner() {
        // Clearing first keeps the container from holding an old banner when this runs again.
        bannerParentLayout.removeAllViews();
        if (!SharedValues.LAUNCHER_SHOW_ADS()) {
            return;
        }
        bannerCounter++;
        // AdMob is tried first. A successful setup returns before the InMobi branch, while an
        // exception during setup falls through to it.
        if (SharedValues.SHOW_ADMOB() && ThemesActivity.Companion.shouldShowAdMobBanner()) {
            try {
                mBannerAdmob = new AdView(SettingsActivity.this);
                // The 4 dp margin is used as the container padding and is also subtracted twice
                // from the width given to getAdSize, so the banner fits inside that padding.
                int spaceMarginPx = dpToPx(4);
                AdSize adSize = getAdSize(spaceMarginPx);
                mBannerAdmob.setAdSize(adSize);
                mBannerAdmob.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                bannerParentLayout.setPadding(spaceMarginPx, spaceMarginPx, spaceMarginPx, spaceMarginPx);
                bannerParentLayout.addView(mBannerAdmob, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
                mBannerAdmob.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        ThemesActivity.Companion.setAdMobBannerLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        ThemesActivity.Companion.setAdMobBannerError();
                        // On failure, the AdMob view is torn down on the UI thread and replaced by
                        // an InMobi banner in the same container.
                        runOnUiThread(() -> {
                            bannerParentLayout.removeAllViews();
                            if (mBannerAdmob != null) {
                                mBannerAdmob.destroy();
                            }
                            mBannerAdmob = null;
                            loadInMobiBanner();
                        });
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                mBannerAdmob.loadAd(adRequest);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (SharedValues.SHOW_INMOBI()) {
            loadInMobiBanner();
        }
    }

    private void loadInMobiBanner() {
        bannerParentLayout.removeAllViews();
        mBannerInMobi = new InMobiBanner(this, BuildConfig.PLACEMENT_ID_BANNER);
        mBannerInMobi.setListener(new BannerAdEventListener() {
            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
                // A failed InMobi banner is removed and released on the UI thread, leaving the
                // container empty.
                runOnUiThread(() -> {
                    bannerParentLayout.removeAllViews();
                    if (mBannerInMobi != null) {
                        mBannerInMobi.destroy();
                    }
                    mBannerInMobi = null;
                });
            }
        });
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        // This factor scales the 320x50 banner to the full screen width rather than using the
        // display density. On a 1080 px wide screen it is 3.375, giving a 1080 x 168 px banner.
        float density = widthPixels / 320;
        int bannerWidthPixels = (int) (320 * density);
        int bannerHeightPixels = (int) (50 * density);
        mBannerInMobi.setBannerSize(bannerWidthPixels, bannerHeightPixels);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bannerWidthPixels, bannerHeightPixels);
        bannerParentLayout.addView(mBannerInMobi, layoutParams);
        mBannerInMobi.load();
    }

    private void loadInterstitials() {
        if (!SharedValues.LAUNCHER_SHOW_ADS()) {
            return;
        }
        // AdMob is loaded when allowed. Otherwise, and later after an AdMob load failure or
        // dismissal, InMobi is initialised through loadOtherInterstitial.
        if (SharedValues.SHOW_ADMOB() && ThemesActivity.Companion.shouldLoadAdMobInterstitial()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd mInterstitialAd) {
                    super.onAdLoaded(mInterstitialAd);
                    //store instance
                    mInterstitialAdMob = mInterstitialAd;
                    mInterstitialAdMob.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            // Marking the ad closed steers later showInterstitials calls to
                            // InMobi, and clearing the reference below keeps the same AdMob ad
                            // from being shown again.
                            isAdMobClosed = true;
                            runOnUiThread(() -> {
                                // The isFinishing check avoids starting an InMobi load for an
                                // activity that is already closing.
                                if (!isFinishing()) {
                                    loadOtherInterstitial();
                                }
                            });
                            mInterstitialAdMob = null;
                        }
                    });
                    ThemesActivity.Companion.setAdMobInterstitialLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    ThemesActivity.Companion.setAdMobInterstitialError();
                    runOnUiThread(() -> {
                        if (!isFinishing()) {
                            loadOtherInterstitial();
                        }
                    });
                }
            });
        } else {
            loadOtherInterstitial();
        }
    }

    private void loadOtherInterstitial() {
        if (SharedValues.SHOW_INMOBI()) {
            // InMobi interstitial loading is delegated to the shared manager instance, which
            // showInterstitials later asks to show the ad.
            InMobiSettingsManager.instance().init(this);
        }
    }

    private void loadAppNextInterstitials() {
        if (!SharedValues.LAUNCHER_SHOW_ADS()) {
            return;
        }
    }

    private boolean showInterstitials() {
        // AdMob is preferred while an ad is loaded and none has been dismissed; otherwise InMobi
        // is asked. The return value tells maybeShowInterstitialAd whether anything was shown.
        if (!isAdMobClosed && mInterstitialAdMob != null) {
            mInterstitialAdMob.show(SettingsActivity.this);
            return true;
        } else {
            if (SharedValues.SHOW_INMOBI() && InMobiSettingsManager.instance().show(SettingsActivity.this)) {
                return true;
            }
        }
        return false;
    }


    private void destroyAd() {
        if (mBannerInMobi != null) {
            mBannerInMobi.destroy();
        }
        if (mBannerAdmob != null) {
            mBannerAdmob.destroy();
        }
    }

    private AdSize getAdSize(int spaceMarginPx) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Calculate the screen width in pixels
        float widthPixels = outMetrics.widthPixels;
        // Example: a screen 1080 px wide at density 2.625 has an 11 px margin, leaving 1058 px,
        // which becomes an adaptive width of 403 dp.
        float bannerWidthPixels = widthPixels - (spaceMarginPx * 2);
        // Convert the adaptive banner's width from pixels to DP
        int adWidth = (int) (bannerWidthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(SettingsActivity.this, adWidth);
    }

    private int dpToPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 4 dp at density 2.625 is 10.5 and becomes 11 px.
        return Math.round(dp * scale);
    }

}
