/*
 * Holds launcher-wide flags and grid sizes as static fields, plus two startup routines that an
 * Application calls. initAllProcess copies the analytics and crash settings into
 * LAUNCHER_SEND_STATS and LAUNCHER_SEND_CRASH, prepares the crash directory and default exception
 * handler, and starts the news feed. initAppProcess runs upgrade steps, a country check that gates
 * ApiService, and Firebase Analytics when stats are on. Because initAppProcess reads
 * LAUNCHER_SEND_STATS, it sees the stored setting only if initAllProcess ran first; otherwise the
 * default true applies.
 */
package com.welrovan.smart.android.beta;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.inmobi.sdk.InMobiSdk;
import com.welrovan.smart.android.beta.common.Crash;
import com.welrovan.smart.android.beta.common.CustomExceptionHandler;
import com.welrovan.smart.android.beta.dytheme.api.ApiService;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.androidx.CMMAppFilter;

import java.io.File;

public class SharedValues {

    public static boolean LAUNCHER_SEND_STATS = true;
    public static boolean LAUNCHER_SEND_CRASH = true;
    public static final boolean ENABLE_GOOGLE = true;

    public static boolean consentGranted;


    public static boolean LAUNCHER_SEND_CRASH() {
        return LAUNCHER_SEND_CRASH;
    }

    public static boolean LAUNCHER_SHOW_ADS() {
        return consentGranted;
    }

    public static boolean adMobLoaded;



    public static boolean SHOW_ADMOB(){
        // All three conditions must hold; with appLaunchTime at 1000, the check is false at 11000
        // (10000 ms elapsed) and true at 11001. If appLaunchTime stays 0, the delay condition
        // always passes.
        return adMobLoaded && consentGranted && ((System.currentTimeMillis() - appLaunchTime)>10000);
    }
    public static boolean SHOW_INMOBI(){
        return consentGranted && InMobiSdk.isSDKInitialized();
    }
    public static boolean ENABLE_NEWS_FEED_ON_LEFT() {
        return true;
    }

    public static final boolean ENABLE_NEWS_YS_LINK = true;
    public static Uri getCMMSearchUri(String query){
        // Uri.encode escapes the query so characters such as '&' or spaces cannot split the kw
        // parameter; "a&b" becomes "a%26b".
        return Uri.parse("http://search.example/yhs.php?c=24081&surl=https://launcher.example&kw="+Uri.encode(query));
    }

    public static final boolean ENABLE_TRENDS_API = true;
    public static final boolean ENABLE_GAME_ZOP = true;
    public static boolean showGameZop(Context c){
        // Returns true when the "enable" key was never written.
        return c.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE).getBoolean("enable", true);
    }

    public static boolean mShouldUpdateGrid, mShouldRestart, mShouldReloadSearch;

    public static int mBaseNumColumns = 5;
    public static int mBaseNumRows = 5;

    public static int numColumns = 5;
    public static int numRows = 5;

    public static int allAppsNumCols = 5;
    public static int allAppsNumRows = 5;

    public static int baseAllAppsIconSizeBase = 56;

    public static float baseAllAppsTextSize = 14;

    public static float basePaddingIcon = 40;

    public static int mBaseAllAppsNumCols = 5;
    public static int mBaseAllAppsNumRows = 5;

    static long appLaunchTime;


    public static void initAppProcess(Application application){
        // A null application makes the call a silent no-op.
        if (application==null){
            return;
        }

        // A new version's upgrade steps: the version and its topic go to the server, old data is migrated.
        Context context = application.getApplicationContext();
        CMMAppFilter.isNewUpdate(context);
        CMMAppFilter.checkClearPrevPref(context);
        CMMAppFilter.migratePreferences(context);

        // ApiService.initDy runs only when the callback reports true.
        Crash.checkCountry(application.getApplicationContext(), available -> {
            if (available){
                ApiService.INSTANCE.initDy(application.getApplicationContext());
            }
        });

        if (LAUNCHER_SEND_STATS){
            // Any failure is swallowed, leaving Crash.mFirebaseAnalytics as it was.
            try {
                Crash.mFirebaseAnalytics = FirebaseAnalytics.getInstance(application.getApplicationContext());
            }catch (Exception e){
            }
        }
    }
    public static void initAllProcess(Application application){
        if (application==null){
            return;
        }

        // Settings are initialised before get() is read on the next lines, and the stored values
        // replace the defaults of true.
        AppSettings.init(application.getApplicationContext());
        LAUNCHER_SEND_STATS = AppSettings.get().getAnalytics();

        LAUNCHER_SEND_CRASH = AppSettings.get().getCrash();

        // Any exception in crash setup is swallowed, so Crash.onStart or the handler may be
        // skipped while the news feed still starts.
        try {
            File file = new File(application.getFilesDir(),"CMM2_crash");
            // mkdirs also creates missing parents; its result is not checked.
            if (!file.exists()){
                file.mkdirs();
            }

            Crash.onStart(application.getApplicationContext(),file,application.getString(com.welrovan.smart.android.beta.widget.R.string.version_name));

            // The instanceof test keeps a repeated call from installing a second
            // CustomExceptionHandler.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)){
                Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(application.getApplicationContext(),file.getAbsolutePath(),application.getString(com.welrovan.smart.android.beta.widget.R.string.version_name)));
            }
        }catch (Exception e){
        }
        if (SharedValues.ENABLE_NEWS_FEED_ON_LEFT()){
            NewsLayout.initTaboola();
        }
    }
}
