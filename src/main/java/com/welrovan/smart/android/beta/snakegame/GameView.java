/*
 * Passes the network check straight through to Common.isNetworkAvailable, unchanged.
 */
package com.welrovan.smart.android.beta.snakegame;

import android.content.Context;

import com.welrovan.smart.android.beta.common.Common;

public class GameView {
    public static boolean isNetworkAvailable(Context context) {
        return Common.isNetworkAvailable(context);
    }
}
