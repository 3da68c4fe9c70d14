package com.ellalia.launcher10.metroui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.Arrays;
import java.util.List;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    // Settings that the code reads with getInt; their ListPreferences are not persistent (they would store Strings)
    private static final List<String> INT_KEYS = Arrays.asList("tile_transparency", "num_tile_columns", "num_start_screens");
    // Settings that Start reads only while it builds its screens
    private static final List<String> RESTART_START_KEYS = Arrays.asList("theme", "background_style", "num_start_screens",
            "num_tile_columns", "show_more_tiles", "scroll_bounce_anim", "override_icons", "colored_tiles",
            "colored_tiles_system", "override_tile_colors", "colored_tiles_app_color", "colored_tiles_icon_color");

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (String key : INT_KEYS) {
            ListPreference pref = (ListPreference) findPreference(key);
            // Shows the stored int; the XML default is the fallback, so it must parse as an int.
            pref.setValue(String.valueOf(prefs.getInt(key, Integer.parseInt(pref.getValue()))));
            pref.setOnPreferenceChangeListener(this);
        }
        for (String key : RESTART_START_KEYS)
            findPreference(key).setOnPreferenceChangeListener(this);

        // Opened from the live tiles purchase reminder
        if (getIntent().getBooleanExtra("live_tiles_purchase", false))
            setPreferenceScreen((PreferenceScreen) findPreference("live_tiles_screen"));
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (INT_KEYS.contains(key))
            prefsEditor.putInt(key, Integer.parseInt((String) newValue));
        if (key.equals("show_more_tiles")) {
            // show_more_tiles is used only while num_tile_columns is 0, so let Start compute the columns again
            prefsEditor.putInt("num_tile_columns", 0);
            ((ListPreference) findPreference("num_tile_columns")).setValue("0");
        }
        // apply updates the in-memory values at once and writes to disk later, so readers reached
        // by the broadcast below already see the change.
        prefsEditor.apply();

        // Delivered after this returns and the preference has saved its new value
        if (RESTART_START_KEYS.contains(key))
            sendBroadcast(new Intent(Start.RESTART_START_BROADCAST).setPackage(getPackageName()));
        // Returning true lets persistent preferences store newValue; the int lists rely on the
        // putInt above.
        return true;
    }
}
