/*
 * Shows the chapter the user is waiting for. onCreateView reads the next chapter from default
 * shared preferences; if it is empty, it starts LoadCurrentChapter with this fragment as listener,
 * otherwise it shows the stored number. The callbacks update the same text view, schedule the
 * repeating MangaCheckService alarm, and write the chapter back, so later views skip the fetch.
 * onLoaded and onError rely on the view field that onCreateView sets.
 */
package com.alrirel.onepiecewaitingroom;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrirel.onepiecewaitingroom.NetworkTask.LoadCurrentChapter;
import com.alrirel.onepiecewaitingroom.service.MangaCheckService;

import java.util.Calendar;

public class OverviewFragment extends Fragment implements LoadCurrentChapter.Listener {
    /**
     * 0 stands for no known chapter, the same value that makes onLoaded show the not-set text.
     */
    private int nextChapter = 0;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView (LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        view = layoutInflater.inflate(R.layout.overview_fragment_content, container, false);
        TextView mangaState = view.findViewById(R.id.overview_manga_textview);
        String next = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString(getString(R.string.preference_manga_next_chapter), "");
        // An empty string is the getString default, meaning no chapter has been stored yet.
        if (next.equals("")) {
            new LoadCurrentChapter(this).execute(getString(R.string.url_mangastream), getString(R.string.regex_current_chapter_mangastream));
        } else {
            nextChapter = Integer.parseInt(next);
            mangaState.setText(getString(R.string.overview_manga_waiting) + " " + nextChapter);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onLoaded(int chapter) {
        // The user may have left the overview during the fetch. It fetches again when shown.
        if (!isAdded()) {
            return;
        }
        nextChapter = chapter;
        TextView manga = view.findViewById(R.id.overview_manga_textview);
        // With 0 the not-set text is shown and no alarm is scheduled, but "0" is still stored
        // below.
        if(nextChapter == 0) {
            manga.setText(getString(R.string.overview_manga_not_set));
        } else {
            manga.setText(getString(R.string.overview_manga_waiting) + " " + nextChapter);

            Context context = getActivity().getBaseContext();
            Intent myIntent = new Intent(context, MangaCheckService.class);
            // The request code 0 and this same service intent are also used in
            // PreferencesFragment, so both yield an equal PendingIntent and setRepeating replaces
            // an earlier alarm instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, myIntent, 0);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The first check runs 60 s from now, then every 15 minutes.
            calendar.add(Calendar.SECOND, 60);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        }
        // The value is stored as a string because PreferencesFragment and MangaCheckService read
        // this key with getString.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        preferences.edit()
                .putString(getString(R.string.preference_manga_next_chapter), Integer.toString(nextChapter))
                .apply();
    }

    @Override
    public void onError() {
        // The user may have left the overview during the fetch. It fetches again when shown.
        if (!isAdded()) {
            return;
        }
        TextView manga = view.findViewById(R.id.overview_manga_textview);
        manga.setText(getString(R.string.overview_manga_not_set));
    }
}
