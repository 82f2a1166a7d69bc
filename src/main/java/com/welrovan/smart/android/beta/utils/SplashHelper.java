/*
 * Decides which runtime permissions the splash screen needs, checks whether they are granted and
 * requests the missing ones. Two lists are built, and both vary with PermissionUtils.ATLEAST_T.
 * One adds camera and phone-state access to location and contacts, while the other leaves them
 * out. hasAllPermission checks the first list; hasNoLockPermission and requestNoLockPermission
 * work from the second, and the request answer goes back to the activity.
 */
package com.welrovan.smart.android.beta.utils;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SplashHelper {
    private Activity activity;
    private boolean requestFirstTime = false;
    static String[] getAllPermissions(){
        String[] permissionToRequest;
        // When ATLEAST_T is true the list includes notification posting; otherwise it includes
        // external storage read and write instead.
        if (PermissionUtils.ATLEAST_T) {
            permissionToRequest = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS
            };
        }else {
            permissionToRequest = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        return permissionToRequest;
    }
    private static String[] getAllPermissionsNoLock(){
        String[] permissionToRequest;
        if (PermissionUtils.ATLEAST_T) {
            permissionToRequest = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS
            };
        }else {
            permissionToRequest = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        return permissionToRequest;
    }


    public SplashHelper(Activity splash) {
        this.activity=splash;
    }

    /**
     * When ATLEAST_M is false this reports granted without checking. The loop stops at the first
     * missing permission, and a missing fine location is tolerated when coarse location is
     * granted.
     */
    boolean hasNoLockPermission() {
        if (!PermissionUtils.ATLEAST_M) return true;
        boolean hasPermission=true;
        for (String permission: getAllPermissionsNoLock()){
            if (!PermissionUtils.hasPermission(activity, permission)) {
                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)){
                    continue;
                }
                hasPermission=false;
                break;
            }
        }
        return hasPermission;
    }

    /**
     * Runs the same check over the longer list, but the fine-location allowance applies only when
     * workAroundForCoarseLocationPermission is true; with false, a device granting only coarse
     * location fails.
     */
    boolean hasAllPermission(boolean workAroundForCoarseLocationPermission) {
        if (!PermissionUtils.ATLEAST_M) return true;
        boolean hasPermission=true;
        for (String permission: getAllPermissions()){
            if (!PermissionUtils.hasPermission(activity, permission)) {
                if (workAroundForCoarseLocationPermission && permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)){
                    continue;
                }
                hasPermission=false;
                break;
            }
        }
        return hasPermission;
    }

    /**
     * Returns true when nothing needs asking, and false when a request or alert was started or
     * when ATLEAST_M is false.
     */
    @SuppressWarnings("deprecation")
    public boolean requestNoLockPermission() {
        if (hasNoLockPermission()){
            requestFirstTime=false;
            return true;
        }
        requestFirstTime=false;

        if (!PermissionUtils.ATLEAST_M) {
            return false;
        }
        List<String> permissionToRequest=new ArrayList<>();
        List<String> permissionToAlertDisable=new ArrayList<>();
        for (String permission: getAllPermissionsNoLock()){
            // PermissionUtils.checkPermission sorts each permission: ASK ones are requested,
            // DISABLE ones lead to an alert, and any other state, such as one already granted, is
            // only logged.
            PermissionUtils.PermissionState state =PermissionUtils.checkPermission(activity,permission);
            if (state == PermissionUtils.PermissionState.ASK){
                permissionToRequest.add(permission);
            }else if (state == PermissionUtils.PermissionState.DISABLE){
                permissionToAlertDisable.add(permission);
            }else {
                Log.e("AA",permission+" =>state:"+state);
            }
        }
        if (!permissionToAlertDisable.isEmpty() || !permissionToRequest.isEmpty()){
            // Askable permissions take priority. If contacts is ASK and notifications is DISABLE,
            // only contacts is requested and no alert appears during this call.
            if (!permissionToRequest.isEmpty()){
                // Activity.requestPermissions exists from API level 23, so the call is guarded by
                // the SDK version.
                if (Build.VERSION.SDK_INT >= 23) {
                    // The answer comes back to the activity under the
                    // PermissionUtils.REQUEST_PERMISSIONS request code.
                    activity.requestPermissions(permissionToRequest.toArray(new String[]{}), PermissionUtils.REQUEST_PERMISSIONS);
                }
            }else {
                PermissionUtils.showAlertToDisabled(activity);
            }
            return false;
        }

        return true;
    }


    public void onActivityResult(int requestCode) {

    }

    public void onRequestPermissionsResult(int requestCode) {

    }
}
