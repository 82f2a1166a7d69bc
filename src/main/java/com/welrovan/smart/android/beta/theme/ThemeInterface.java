package com.welrovan.smart.android.beta.theme;

/** A theme the launcher can use. */
public interface ThemeInterface {
}
