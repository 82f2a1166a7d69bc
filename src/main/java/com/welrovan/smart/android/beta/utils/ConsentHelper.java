/*
 * Runs the User Messaging Platform consent flow and, once ads may be requested, hands the consent
 * status to BaseApplication so it can start the ads SDK. checkOnlyConsent caches canRequestAds in
 * the static consentGranted. initConsentForm then either reports success at once from that flag,
 * or requests a consent update and shows the form if one is required. Several paths can end the
 * flow; the static callbackDone flag lets the first to finish call the listener and makes later
 * ones return.
 */
package com.welrovan.smart.android.beta.utils;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.welrovan.smart.android.beta.BaseApplication;

public class ConsentHelper {
   public static boolean consentGranted=false;
   /**
    * Any exception from the SDK counts as no consent and leaves consentGranted unchanged.
    */
   public static boolean checkOnlyConsent(Activity context){
       try {
           ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context.getApplicationContext());
           consentGranted = consentInformation.canRequestAds();
           return consentGranted;
       }catch (Exception e){
           return false;
       }
   }

    public static boolean callbackDone=false;
    public static void initConsentForm(Activity activity, ConsentInitializationCallback dismissListener){
        // Reuses the cached result from checkOnlyConsent and passes the fixed status 1 instead of
        // a status read from the SDK.
        if (consentGranted){
            consentGranted(activity,1);
            dismissListener.onConsentSuccess(true);
            return;
        }

        try {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
            ConsentRequestParameters consentRequestParameters=new ConsentRequestParameters.Builder().build();
            // Reset here so that each call to initConsentForm can report once.
            callbackDone=false;
            consentInformation.requestConsentInfoUpdate(
                    activity,
                    consentRequestParameters,
                    () -> {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                loadAndShowError -> {
                                    try {
                                        // Consent has been gathered.
                                        if (loadAndShowError != null) {
                                            // Consent gathering failed.
                                            Log.e("TAG", String.format("%s: %s", loadAndShowError.getErrorCode(), loadAndShowError.getMessage()));
                                        }

                                        if (callbackDone){
                                            return;
                                        }
                                        callbackDone=true;


                                        // A form error is only logged; the outcome is still
                                        // decided by canRequestAds, so consent kept from an
                                        // earlier session still reports success.
                                        if (consentInformation.canRequestAds()) {
                                            consentGranted(activity,consentInformation.getConsentStatus());
                                            dismissListener.onConsentSuccess(true);
                                        }else {
                                            dismissListener.onConsentSuccess(false);
                                        }
                                    }catch (Exception e){
                                        dismissListener.onConsentSuccess(false);
                                    }
                                });
                    },
                    requestConsentError -> {
                        Log.e("TAG", String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                        if (callbackDone){
                            return;
                        }
                        callbackDone=true;
                        dismissListener.onConsentSuccess(false);
                    });
            // Checked right after the update is requested, so stored consent that already allows
            // ads reports success without waiting for the asynchronous callbacks, which then
            // return on callbackDone.
            if (consentInformation.canRequestAds()) {
                if (callbackDone){
                    return;
                }
                callbackDone=true;
                consentGranted(activity,consentInformation.getConsentStatus());
                dismissListener.onConsentSuccess(true);
            }
        }catch (Exception e){
            e.printStackTrace();
            dismissListener.onConsentSuccess(false);
            callbackDone=true;
        }
    }

    /**
     * Exceptions, including a ClassCastException when the Application is not a BaseApplication,
     * are printed and swallowed, so callers go on to notify their listener.
     */
    private static void consentGranted(Activity activity,int consentStatus){
       try {
           Application application=activity.getApplication();
           if (application!=null){
               BaseApplication baseApplication=(BaseApplication)application;
               baseApplication.initializeMobileAdsSdk(consentStatus);
           }
       }catch (Exception e){
           e.printStackTrace();
       }
    }

    public interface ConsentInitializationCallback {
        /**
         * load is true when ads may be requested, and false on an error or when consent does not
         * allow ads.
         */
        void onConsentSuccess(boolean load);
    }
}
