/*
 * Implementations report one value: the name of their resource package.
 */
package com.welrovan.smart.android.beta.theme;

/**
 * A theme the launcher can use: the package that provides its resources.
 */
public interface ThemeInterface {
    String getThemePackage();
}
