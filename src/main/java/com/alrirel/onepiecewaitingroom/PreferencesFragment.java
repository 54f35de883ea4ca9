/*
 * Builds the settings screen from XML and keeps the next-chapter preference's summary equal to its
 * value. When that preference is first given a value, meaning nothing was stored before, it
 * schedules the repeating MangaCheckService alarm with the same intent, delay and interval as
 * OverviewFragment.
 */
package com.alrirel.onepiecewaitingroom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.alrirel.onepiecewaitingroom.service.MangaCheckService;

import java.util.Calendar;

public class PreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_preferences);
        final Context context = getActivity().getBaseContext();
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Preference nextChap = findPreference(getString(R.string.preference_manga_next_chapter));
        // The summary starts with the stored value, or empty when none exists.
        nextChap.setSummary(preferences.getString(getString(R.string.preference_manga_next_chapter), ""));
        nextChap.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The change listener runs before newValue is saved, so this reads the old value:
                // the alarm is set only when the chapter goes from empty to set.
                String value = preferences.getString(getString(R.string.preference_manga_next_chapter), "");
                if (value.equals("")) {
                    Intent myIntent = new Intent(context, MangaCheckService.class);
                    PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent, 0);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.SECOND, 60);
                    // First run 60 s from now, then every 15 minutes.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
                }
                // Returning true lets the preference persist newValue.
                preference.setSummary(newValue.toString());
                return true;
            }
        });
    }
}
