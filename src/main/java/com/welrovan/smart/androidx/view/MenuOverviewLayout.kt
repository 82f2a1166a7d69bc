/*
 * Clickable overlay that triggers the activity's back action when tapped and shows a native ad in
 * its ad_parent_menu child while visible. onVisible and onHidden work as a pair: an AtomicBoolean
 * lets onVisible act only on the change from hidden to visible, and onHidden clears it and
 * releases every ad. onVisible tries AdMobNativeHelper first. It falls back to CleanWizard when no
 * request was started or when null is delivered. Ads that arrive asynchronously are checked
 * against the flag before being kept.
 */
package com.welrovan.smart.androidx.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import com.android.launcher3.R
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.widget.AdMobNativeLayout
import com.welrovan.smart.android.beta.wizard.CleanWizard
import com.welrovan.smart.androidx.utils.AdMobNativeHelper
import java.util.concurrent.atomic.AtomicBoolean

class MenuOverviewLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Stops repeated onVisible calls and tells the async callback whether the menu is still shown.
     */
    private val isVisible = AtomicBoolean(false)
    /**
     * Held only so onHidden can destroy the ad.
     */
    private var mAdMobNativeLayout: AdMobNativeLayout? = null
    private var mAdParentLayout: FrameLayout? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        isClickable = true
        isFocusable = true
        // If the layout has no such child this stays null and onVisible shows no ad.
        mAdParentLayout = findViewById(R.id.ad_parent_menu)
        setOnClickListener {
            if (context is Activity) (context as Activity).onBackPressed()
        }
    }

    fun onVisible() {
        Log.e("Option Layout", "Visible:$isVisible")
        // getAndSet returns the earlier value, so a second call before onHidden returns here.
        if (isVisible.getAndSet(true)) return
        if (context is Activity && SharedValues.LAUNCHER_SHOW_ADS() && mAdParentLayout != null) {
            // fall back to the CleanWizard ad when AdMob loading isn't started or fails
            val activity = context as Activity
            val isLoadingInitiate = AdMobNativeHelper.loadAdMobNative(
                activity,
                mAdParentLayout!!,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            ) { result ->
                // An ad that arrives after the menu was hidden is dropped at once.
                if (!isVisible.get()) { result?.destroyNativeAd(); mAdParentLayout?.removeAllViews() }
                else if (result != null) mAdMobNativeLayout = result
                else CleanWizard.loadAdnShow(activity, mAdParentLayout)
            }
            // False means the helper returned before requesting (ads off, offline or throttled),
            // so no callback will come.
            if (!isLoadingInitiate)
                CleanWizard.loadAdnShow(activity, mAdParentLayout)

        }
    }

    fun onHidden() {
        Log.e("Option Layout", "onHidden:$isVisible")
        // Cleared first so callbacks that arrive later see the menu as hidden.
        isVisible.set(false)
        mAdMobNativeLayout?.destroyNativeAd()
        CleanWizard.releaseAd()
        mAdParentLayout?.removeAllViews()
        mAdMobNativeLayout = null
    }
}
