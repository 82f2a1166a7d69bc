/*
 * Opens the system chooser for setting a wallpaper and finishes at once, so this activity never
 * shows anything of its own.
 */
package com.welrovan.smart.android.beta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Wallpaper picker: hands over to the system's wallpaper choosers.
 */
public class WallpaperActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure to start the chooser is only printed; finish still runs below.
        try {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                    getString(R.string.choose_wallpaper)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
