/*
 * Sets up process-wide services when the application starts. attachBaseContext installs MultiDex.
 * onCreate initialises WorkManager with INFO-level logging and SharedValues for every process,
 * then does further SharedValues setup only in the main process. Other processes instead disable
 * WebView on API 28 and above. Ad setup starts from initializeMobileAdsSdk with a consent status:
 * it marks consent as granted, starts InMobi, and initialises MobileAds once, guarded by an
 * AtomicBoolean. The AppOpenManager is built on the main thread after MobileAds has finished, so
 * showOpenAd and dismissOpenAd do nothing until then.
 */
package com.welrovan.smart.android.beta

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.util.Log
import android.webkit.WebView
import androidx.multidex.MultiDex
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.utils.AppOpenManager
import com.welrovan.smart.android.beta.utils.OnAdDismissListener
import com.welrovan.smart.androidx.themepack.CustomIconUtils
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class LauncherApplication : BaseApplication(), Configuration.Provider {

    companion object{
        /**
         * Returns null when the package is not installed instead of throwing.
         */
        fun getPackageInfo(context: Context, packageName: String): PackageInfo? {
            return try {
                context.packageManager.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.d("Info", " failed for $packageName")
                null
            }
        }

        /**
         * Finds this process's name by matching its pid in the running-process list. It returns an
         * empty string on a null context, when no entry matches, or when the lookup throws.
         */
        private fun getProcessName(context: Context?): String {
            if (context == null) return ""
            try {
                val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                for (processInfo in manager.runningAppProcesses) {
                    if (processInfo.pid == Process.myPid()) {
                        Log.d("ProcessName", processInfo.processName)
                        return processInfo.processName
                    }
                }
            } catch (e: Exception) {
            }
            return ""
        }
    }

    private val isMobileAdsInitializeCalled = AtomicBoolean(false)


    private var appOpenManager: AppOpenManager? = null

    fun showOpenAd(listener: OnAdDismissListener){
        appOpenManager?.showOpenAd(listener)
    }

    fun dismissOpenAd(){
        appOpenManager?.hideAd()
    }

    override fun initializeMobileAdsSdk(status: Int) {
        SharedValues.consentGranted = true
        enableInMobi(status)
        try {
            // getAndSet returns the previous value, so only the first call continues to
            // initialisation. Later calls set adMobLoaded at once and return.
            if (isMobileAdsInitializeCalled.getAndSet(true)) {
                SharedValues.adMobLoaded = true
                return
            }
            // MobileAds is initialised off the main thread. Its completion callback sets the
            // loaded flag and then builds the AppOpenManager on the main thread.
            AppExecutors.executeOnIoThread { ->
                MobileAds.initialize(applicationContext) { status ->
                    SharedValues.adMobLoaded = true
                    AppExecutors.executeOnMainThread {
                        appOpenManager = AppOpenManager(this@LauncherApplication)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("GGL", "Error initializing the Ad SDK", e)
        }
    }


    private fun enableInMobi(status: Int){
        try {
            if (InMobiSdk.isSDKInitialized()) {
                Log.d("InMobi-SDK", "InMobi Already Initialized")
                return
            }
            val consent: JSONObject = JSONObject()
            // 2 = consent required, 3 = consent obtained
            val dnt: Boolean = status == ConsentInformation.ConsentStatus.REQUIRED || status == ConsentInformation.ConsentStatus.OBTAINED
            // Consent is available only when the status is OBTAINED, while gdpr is "1" for both
            // REQUIRED and OBTAINED. For example, REQUIRED gives false and "1", OBTAINED gives
            // true and "1", and any other status gives false and "0".
            consent.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, status == ConsentInformation.ConsentStatus.OBTAINED)
            consent.put("gdpr", if (dnt) "1" else "0")
            InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID", consent, object : SdkInitializationListener {
                override fun onInitializationComplete(error: Error?) {
                    if (error != null) {
                        Log.e("InMobi-SDK", "InMobi Init failed - " + error.message)
                    } else {
                        Log.d("InMobi-SDK", "InMobi Init Successful")
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex needs the base context, so it is installed after super.attachBaseContext has
        // attached it.
        MultiDex.install(this)
    }

    /**
     * Matches the configuration passed to WorkManager.initialize in onCreate.
     */
    override val workManagerConfiguration: Configuration get() {
        return Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()
    }

    override fun onCreate() {
        super.onCreate()
        SharedValues.appLaunchTime = System.currentTimeMillis()
        try {
            val config = Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()
            // WorkManager.initialize throws if WorkManager is already initialised. The catch keeps
            // onCreate running in that case.
            WorkManager.initialize(this, config)
        } catch (e: Exception){
            e.printStackTrace()
        }
        SharedValues.initAllProcess(this)
        // The main process is the one named after the package. Any other process name, including
        // the empty string from a failed lookup, takes the else branch.
        if (getProcessName(this) == "com.welrovan.smart.android.beta") {
            SharedValues.initAppProcess(this)
        } else {
            try {
                if (Build.VERSION.SDK_INT >= 28) {
                    WebView.disableWebView()
                }
            } catch (e: Exception) {

            }
        }
    }

    override fun getDefaultLanguage(context: Context): Locale {
        return Locale.getDefault()
    }

    override fun onLowMemory() {
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
        super.onLowMemory()
    }

    override fun onTerminate() {
        CustomIconUtils.onTerminate()
        super.onTerminate()
    }

}
