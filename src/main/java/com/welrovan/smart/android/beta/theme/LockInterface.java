package com.welrovan.smart.android.beta.theme;

/** The lock-screen look a theme brings. */
public interface LockInterface {
    /** The colour the theme gives key, or defValue. */
    int getColor(String key, int defValue);
}
