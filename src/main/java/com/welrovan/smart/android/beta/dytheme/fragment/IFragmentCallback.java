/*
 * DyDownloadFragment implements this, and its onVisible simply calls reload.
 */
package com.welrovan.smart.android.beta.dytheme.fragment;

/** A page of the theme store's pager: its analytics name, and what it does when shown or reloaded. */
public interface IFragmentCallback {
    String getScreenName();

    void onVisible();

    void reload();
}
