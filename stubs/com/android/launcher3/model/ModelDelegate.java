// Replaces part of the launcher framework the app is built on: model state shared with the app.
package com.android.launcher3.model;

public class ModelDelegate {

    /** True once the model has bound its apps and home items; false while it (re)loads. */
    public static boolean modelLoaded;
}
