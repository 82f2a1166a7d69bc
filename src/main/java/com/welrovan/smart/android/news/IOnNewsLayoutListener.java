/*
 * What the news layout reports: search setting, game switch and search taps.
 */
package com.welrovan.smart.android.news;

public interface IOnNewsLayoutListener {
    void onSearchSetting();

    void onSwitchToGameClicked();

    void onSearchClicked();
}
