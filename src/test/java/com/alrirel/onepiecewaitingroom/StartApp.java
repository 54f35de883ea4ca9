/*
 * Runs as a single JUnit method under Robolectric. It waits for the overview fetch and reads the
 * alarm that the app registered with the shadow AlarmManager. It then sleeps until that alarm is
 * due, starts MangaCheckService with the alarm's saved intent, and lists what the shadow
 * NotificationManager recorded. Each step depends on the one before: with no alarm it returns
 * early, and the service starts only after the wait.
 */
package com.alrirel.onepiecewaitingroom;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.alrirel.onepiecewaitingroom.service.MangaCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here, where Robolectric is its host: it does the phone's part and no more. It
 * opens MainActivity and prints the overview, fires the alarm that the app set when it falls due by
 * sending its intent to the service, as the system would, and prints each notification posted.
 * Not a test: surefire's default includes leave it out. README.md's Start section runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        TextView overview = (TextView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.overview_manga_textview);
        // Polls every 100 ms for at most 300 rounds, about 30 s, idling the main looper each time
        // so results posted to it reach the TextView. An overview still empty after that is
        // printed empty.
        for (int i = 0; i < 300 && overview.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        System.out.println("Overview: " + overview.getText());

        // Earliest alarm still scheduled, or null when the app registered none, as after a failed
        // fetch.
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        if (alarm == null) {
            System.out.println("The app set no alarm.");
            return;
        }
        // Clamped at zero because the due time may have passed while the overview loaded, and
        // Thread.sleep throws IllegalArgumentException for a negative value. A due time 61 000 ms
        // ahead prints 61 s.
        long wait = Math.max(0, alarm.triggerAtTime - System.currentTimeMillis());
        System.out.println("The alarm fires in " + wait / 1000 + " s.");
        Thread.sleep(wait);
        // Flags 0 and start id 1. The intent is the one saved in the alarm's pending intent, so
        // the service gets what the system would deliver.
        Robolectric.buildService(MangaCheckService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A fixed 5 s lets the service's network work finish before the looper runs what it
        // posted. A check slower than that shows no notification here.
        Thread.sleep(5000);
        shadowOf(getMainLooper()).idle();
        for (Notification notification : notifications.getAllNotifications()) {
            System.out.println("Notification: " + shadowOf(notification).getContentTitle() + " - " + shadowOf(notification).getContentText());
        }
        if (notifications.size() == 0) {
            System.out.println("No notification: the awaited chapter is not out yet.");
        }
    }
}
