/*
 * Shows the wallpaper's preference screen and stores its values in the same shared preferences
 * file whose changes running engines pick up through their listener.
 */
package com.garmera.android.livewallpapers.winterdeer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class GifWallpaperSettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getPreferenceManager().setSharedPreferencesName(GifWallpaper.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
