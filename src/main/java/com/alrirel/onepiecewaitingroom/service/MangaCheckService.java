/*
 * Runs on each alarm tick to check whether the awaited chapter has appeared on the enabled sites,
 * and notifies the user. onStartCommand rebuilds the request list from the stored next chapter and
 * starts a worker thread that keeps probing. Each hit posts a notification, raises the stored
 * chapter by one and retargets every request, so one run can report several chapters in a row.
 * With no stored chapter, LoadCurrentChapter fetches it; onLoaded stores it and fills the list,
 * while onError posts a separate notice.
 */
package com.alrirel.onepiecewaitingroom.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.alrirel.onepiecewaitingroom.MainActivity;
import com.alrirel.onepiecewaitingroom.NetworkTask.LoadCurrentChapter;
import com.alrirel.onepiecewaitingroom.R;
import com.alrirel.onepiecewaitingroom.WebRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MangaCheckService extends Service implements LoadCurrentChapter.Listener {
    /**
     * Equals the default of every getString on the chapter key, so it means no chapter is stored
     * yet.
     */
    private static final String CURRENT_CHAPTER_NOT_SET = "";

    private SharedPreferences sharedPreferences;
    List<WebRequest> mangaRequests;
    NotificationManager notificationManager;
    private Intent intent;

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping a chapter notification opens MainActivity through this intent.
        intent = new Intent(this, MainActivity.class);
        mangaRequests = new ArrayList<>();
    }

    private void createMangaRequests() {
        String current = sharedPreferences.getString(getString(R.string.preference_manga_next_chapter), "");

        if (Objects.equals(current, CURRENT_CHAPTER_NOT_SET)) {
            new LoadCurrentChapter(this).execute(getString(R.string.url_mangastream), getString(R.string.regex_current_chapter_mangastream));
        } else {
            if (sharedPreferences.getBoolean(getString(R.string.preference_mangastream_notifications), true)) {
                WebRequest mangaStreamRequest = new WebRequest(getString(R.string.name_mangastream), getString(R.string.url_mangastream),
                        getString(R.string.pattern_begin_mangastream), getString(R.string.pattern_end_mangastream), Integer.parseInt(current));
                mangaRequests.add(mangaStreamRequest);
            }
            if (sharedPreferences.getBoolean(getString(R.string.preference_jaiminisbox_notifications), true)) {
                WebRequest jaiminisBoxRequest = new WebRequest(getString(R.string.name_jaiminisbox), getString(R.string.url_jaiminisbox),
                        getString(R.string.pattern_begin_jaiminisbox) + " ", getString(R.string.pattern_end_jaiminisbox), Integer.parseInt(current));
                mangaRequests.add(jaiminisBoxRequest);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests are built again at each start, so they follow the current settings.
        mangaRequests = new ArrayList<>();
        // When the chapter must first be fetched, the list is still empty when the thread below
        // starts, so that run probes nothing and the next start builds requests from the chapter
        // onLoaded stored.
        createMangaRequests();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops while some request finds its chapter: a hit on 901 stores 902, and every
                // request then probes for 902.
                while(performRequests()) {
                    try {
                        int next = Integer.parseInt(sharedPreferences
                                .getString(getString(R.string.preference_manga_next_chapter), "")) + 1;
                        sharedPreferences.edit()
                                .putString(getString(R.string.preference_manga_next_chapter), Integer.toString(next))
                                .apply();
                        for (WebRequest request : mangaRequests) {
                            request.setCurrentNr(next);
                        }
                    } catch (NumberFormatException e) {
                        // The stored chapter is no number, so the run ends here.
                        break;
                    }
                }
            }
        }).start();
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean performRequests() {
        // Stops at the first request that finds the chapter, so one round gives at most one
        // notification; list order decides which site is named.
        for (WebRequest request : mangaRequests) {
            if(request.perform()) {
                Notification notification = new Notification.Builder(this)
                        .setVibrate(new long[]{100, 500, 200, 500})
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker(request.getName() + " " + getText(R.string.notification_title_manga))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getText(R.string.notification_title_manga))
                        .setContentText(request.getName() + " " + getText(R.string.notification_subtitle_manga))
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0)).build();
                // Reusing id 1 replaces an earlier chapter notification instead of stacking a new
                // one.
                notificationManager.notify(1, notification);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLoaded(int chapter) {
        sharedPreferences.edit()
                .putString(getString(R.string.preference_manga_next_chapter), Integer.toString(chapter))
                .apply();
        if (sharedPreferences.getBoolean(getString(R.string.preference_mangastream_notifications), true)) {
            WebRequest mangaStreamRequest = new WebRequest(getString(R.string.name_mangastream), getString(R.string.url_mangastream),
                    getString(R.string.pattern_begin_mangastream), getString(R.string.pattern_end_mangastream), chapter);
            mangaRequests.add(mangaStreamRequest);
        }
        if (sharedPreferences.getBoolean(getString(R.string.preference_jaiminisbox_notifications), true)) {
            WebRequest jaiminisBoxRequest = new WebRequest(getString(R.string.name_jaiminisbox), getString(R.string.url_jaiminisbox),
                    getString(R.string.pattern_begin_jaiminisbox) + " ", getString(R.string.pattern_end_jaiminisbox), chapter);
            mangaRequests.add(jaiminisBoxRequest);
        }
    }

    @Override
    public void onError() {
        Notification notification = new Notification.Builder(this)
                .setVibrate(new long[] {100, 500, 200, 500})
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getText(R.string.notification_manga_no_number_text))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.notification_manga_no_number_title))
                .setContentText(getText(R.string.notification_manga_no_number_text)).build();
        // Id 2 keeps this error notice apart from the chapter notification with id 1.
        notificationManager.notify(2, notification);
    }
}
