/*
 * Checks through Robolectric that a wallpaper picker can find this package's wallpaper service,
 * with its settings activity, description and thumbnail, and that the settings screen lists both
 * list preferences and keeps a picked value. The pick helper drives a ListPreference the way a tap
 * would: first its row in the activity's ListView, then an entry in the dialog that row opens. The
 * value is therefore saved by the preference itself. GifWallpaperTest reuses the helper to change
 * the speed.
 */
package com.garmera.android.livewallpapers.winterdeer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GifWallpaperSettingsTest {
    /** Picks a list preference's value as a person does: opens it from the screen's list, then taps the entry. */
    static void pick(PreferenceActivity activity, String key, String value) {
        ListView list = activity.getListView();
        ListPreference preference = (ListPreference) activity.findPreference(key);
        // Rows are matched by identity against the preference found by key, and clicking the
        // matching row is what makes the activity open that preference's dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                list.performItemClick(null, i, i);
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        // findIndexOfValue turns a stored value such as "sepia" into the position of its entry, so
        // the tap lands on the entry a person would see for it.
        dialog.getListView().performItemClick(null, preference.findIndexOfValue(value), 0);
        // The list posts its dismissal to the dialog's window, which Robolectric never attaches.
        dialog.dismiss();
        // Idling runs whatever the clicks and the dismissal posted to the main looper, so the
        // caller sees the settled result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickerFindsTheWallpaperAndItsSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // The intent is limited to this package, so only its own services that answer the
        // wallpaper service action can match.
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        // GET_META_DATA is needed because WallpaperInfo reads the wallpaper's settings activity,
        // description and thumbnail from the service's metadata.
        List<ResolveInfo> found = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);

        assertEquals(1, found.size());
        assertEquals(GifWallpaper.class.getName(), found.get(0).serviceInfo.name);
        // The system binds only to wallpaper services guarded by this permission.
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
        WallpaperInfo info = new WallpaperInfo(context, found.get(0));
        assertEquals(GifWallpaperSettings.class.getName(), info.getSettingsActivity());
        assertEquals(context.getString(R.string.description), info.loadDescription(pm));
        assertNotNull(info.loadThumbnail(pm));
    }

    @Test
    public void settingsListBothPreferencesAndKeepAChoice() {
        // setup takes the activity through creation and resume, so its preferences are loaded
        // before they are looked up.
        GifWallpaperSettings activity = Robolectric.buildActivity(GifWallpaperSettings.class).setup().get();
        ListPreference fps = (ListPreference) activity.findPreference("fps");
        ListPreference filter = (ListPreference) activity.findPreference("filter");

        assertArrayEquals(activity.getResources().getTextArray(R.array.prefFpsStrings), fps.getEntries());
        // The engine's default speed is one of the choices.
        assertTrue(Arrays.asList(fps.getEntryValues()).contains("20"));
        assertArrayEquals(activity.getResources().getTextArray(R.array.prefFilterStrings), filter.getEntries());
        // The order and spelling of these values matter, because they are the strings stored under
        // the "filter" key.
        assertArrayEquals(new String[] {"none", "toned_down", "sepia", "grayscale", "bw", "polaroid", "red", "blue"},
                filter.getEntryValues());

        pick(activity, "filter", "sepia");
        pick(activity, "fps", "10");
        // The picks must land in the GifWallpaper.SHARED_PREFS_NAME file, which is the one whose
        // changes the engine reacts to in GifWallpaperTest.
        SharedPreferences prefs = activity.getSharedPreferences(GifWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals("sepia", prefs.getString("filter", null));
        assertEquals("10", prefs.getString("fps", null));
    }
}
