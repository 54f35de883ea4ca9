/*
 * Each test fills pages with chapter lists, then opens the activity or starts the service. It then
 * polls with await until preferences, the TextView or the shadow managers show the result, and
 * request counts on server prove which sites were asked. startSites runs before every test so that
 * each fetch lands on the dispatcher. The dispatcher reads pages, onRequest and delay as they
 * stand at that moment, so a test can change them between two checks. Results arrive from other
 * threads, so assertions on them follow await or a sleep.
 */
package com.alrirel.onepiecewaitingroom;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrirel.onepiecewaitingroom.service.MangaCheckService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's screens and its check, run through MainActivity and MangaCheckService. The two sites
 * are served by a MockWebServer that the JVM's proxy setting points at; a site without a page drops
 * the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitingRoomTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Maps a host name to its page body. A host with no entry, or mapped to null, gets its
     * connection dropped.
     */
    private final Map<String, String> pages = new HashMap<>();
    private final MockWebServer server = new MockWebServer();
    /**
     * Runs on the server's thread before each reply, so a test can change state while a fetch is
     * in flight.
     */
    private Runnable onRequest = () -> {};
    /**
     * Milliseconds before each page's headers are sent. It stays zero unless a test needs a fetch
     * to still be running.
     */
    private long delay;

    @Before
    public void startSites() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                onRequest.run();
                // Through the proxy, the Host header carries the site's host, such as
                // mangastream.com, which is the key into pages.
                String page = pages.get(request.getHeader("Host"));
                return page == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                        : new MockResponse().setBody(page).setHeadersDelay(delay, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        // These JVM properties route plain HTTP connections through the mock server, so the app's
        // real URLs need no change.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    @After
    public void stopSites() throws Exception {
        server.shutdown();
    }

    /** A site's chapter list up to latest, newest first, built from the app's own patterns. */
    private void site(int url, String begin, int end, int latest) {
        StringBuilder page = new StringBuilder();
        for (int chapter = latest; chapter > latest - 3; chapter--) {
            page.append("<li>").append(begin).append(chapter).append(app.getString(end)).append("</li>");
        }
        pages.put(Uri.parse(app.getString(url)).getHost(), page.toString());
    }

    private void mangastream(int latest) {
        site(R.string.url_mangastream, app.getString(R.string.pattern_begin_mangastream), R.string.pattern_end_mangastream, latest);
    }

    private void jaiminisbox(int latest) {
        // Jaimini's Box entries get a space between the begin pattern and the number; MangaStream
        // entries don't.
        site(R.string.url_jaiminisbox, app.getString(R.string.pattern_begin_jaiminisbox) + " ", R.string.pattern_end_jaiminisbox, latest);
    }

    private void storeChapter(String chapter) {
        // commit() writes at once, so the value is there before the activity or service reads it.
        preferences.edit().putString(app.getString(R.string.preference_manga_next_chapter), chapter).commit();
    }

    private String storedChapter() {
        return preferences.getString(app.getString(R.string.preference_manga_next_chapter), null);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s, idling the main looper so posted results run.
        // The final assert fails the test on a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private MainActivity open(int menuItem) throws InterruptedException {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The user picks a screen once the overview has its text.
        await(() -> overview(activity).getText().length() > 0);
        // Fails here, rather than in the click, if the inflated menu lacks the item.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(menuItem));
        shadowOf(activity).clickMenuItem(menuItem);
        // Runs the fragment transactions that the click committed.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private TextView overview(MainActivity activity) {
        return (TextView) activity.findViewById(R.id.overview_manga_textview);
    }

    private ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void check() {
        // Builds a new service on each call and starts it with flags 0 and start id 1.
        Robolectric.buildService(MangaCheckService.class).create().startCommand(0, 1);
    }

    @Test
    public void firstOverviewFetchesTheLatestChapterAndSchedulesTheCheck() throws Exception {
        mangastream(900);
        final TextView text = overview(Robolectric.setupActivity(MainActivity.class));
        await(() -> text.getText().length() > 0);

        // The stored chapter is one past the site's latest: 900 is listed, so 901 is awaited.
        assertEquals("Waiting for chapter 901", text.getText().toString());
        assertEquals("901", storedChapter());
        ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(15 * 60 * 1000, alarm.interval);
        // Adding 500 ms rounds to the nearest second, so the first check is due a minute after the
        // fetch.
        assertEquals(60, (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000);
        assertEquals(MangaCheckService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void laterOverviewShowsTheStoredChapterWithoutFetching() {
        storeChapter("905");
        assertEquals("Waiting for chapter 905", overview(Robolectric.setupActivity(MainActivity.class)).getText().toString());
        // A stored chapter is shown as it is, and no request reached the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void overviewShowsNotSetWhenTheSiteIsDownOrHoldsNoNumber() throws Exception {
        String host = Uri.parse(app.getString(R.string.url_mangastream)).getHost();
        // Three failing pages: a dropped connection, a list without the pattern, and the pattern
        // followed by 9a instead of a number.
        for (String page : new String[] {null, "<li>no chapters</li>", "<li>One Piece 9a</a></li>"}) {
            pages.put(host, page);
            final TextView text = overview(Robolectric.setupActivity(MainActivity.class));
            await(() -> text.getText().length() > 0);
            assertEquals(app.getString(R.string.overview_manga_not_set), text.getText().toString());
        }
        // A failed fetch stores nothing and schedules no check.
        assertNull(storedChapter());
        assertNull(alarm());
    }

    @Test
    public void overviewLeftDuringItsFetchFetchesAgainOnReturn() throws Exception {
        mangastream(900);
        // Holds the first fetch for 300 ms so the user leaves the overview while it runs. The
        // overview shown on return makes the second request.
        delay = 300;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // Runs the framework manager's pending transactions now, so the switch is done before the
        // next click.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(activity).clickMenuItem(R.id.menu_overview);
        activity.getFragmentManager().executePendingTransactions();

        final TextView text = overview(activity);
        await(() -> text.getText().length() > 0);
        assertEquals("Waiting for chapter 901", text.getText().toString());
        assertEquals(2, server.getRequestCount());
    }

    /** What the preference's dialog does when the user confirms a value. */
    private static void confirm(EditTextPreference chapter, String value) {
        // The listener must accept the value. setText then stores it, which the dialog does only
        // after acceptance.
        assertTrue(chapter.getOnPreferenceChangeListener().onPreferenceChange(chapter, value));
        chapter.setText(value);
    }

    @Test
    public void settingsShowTheChapterAndScheduleTheCheckOnlyForTheFirstValue() throws Exception {
        MainActivity activity = open(R.id.menu_settings);
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(((SwitchPreference) settings.findPreference(app.getString(R.string.preference_mangastream_notifications))).isChecked());
        assertTrue(((SwitchPreference) settings.findPreference(app.getString(R.string.preference_jaiminisbox_notifications))).isChecked());
        EditTextPreference chapter = (EditTextPreference) settings.findPreference(app.getString(R.string.preference_manga_next_chapter));
        // With nothing stored yet, the summary is empty.
        assertEquals("", chapter.getSummary().toString());

        confirm(chapter, "901");
        assertEquals("901", chapter.getSummary().toString());
        assertEquals("901", storedChapter());
        ScheduledAlarm alarm = alarm();
        assertEquals(15 * 60 * 1000, alarm.interval);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);

        confirm(chapter, "950");
        assertEquals("950", chapter.getSummary().toString());
        assertNull(alarm());
    }

    @Test
    public void checkNotifiesWhenASiteHasTheChapter() throws Exception {
        storeChapter("901");
        mangastream(900);
        // MangaStream stops at 900 and Jaimini's Box lists 901, so only that site has the awaited
        // chapter. The stored value then moves to 902.
        jaiminisbox(901);
        check();
        await(() -> "902".equals(storedChapter()));

        // Id 1 is the new-chapter notification.
        Notification notification = notifications().getNotification(1);
        assertEquals("New chapter out", shadowOf(notification).getContentTitle().toString());
        assertEquals("Jaimini's Box has the new chapter.", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void tapOnTheChapterNotificationOpensTheApp() throws Exception {
        storeChapter("901");
        mangastream(901);
        check();
        await(() -> "902".equals(storedChapter()));

        // Sending the content intent records the started activity on the application's shadow.
        notifications().getNotification(1).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The reopened overview reads 902 from preferences.
        assertEquals("Waiting for chapter 902", overview(Robolectric.buildActivity(MainActivity.class, opened).setup().get()).getText().toString());
    }

    @Test
    public void checkFollowsSeveralNewChaptersAndSkipsAnUnreachableSite() throws Exception {
        storeChapter("901");
        // MangaStream has no page, so its fetch fails and the check goes on with Jaimini's Box.
        // That site's list up to 903 moves the stored value from 901 to 904.
        jaiminisbox(903);
        check();
        await(() -> "904".equals(storedChapter()));
        assertNotNull(notifications().getNotification(1));
    }

    @Test
    public void eachCheckFollowsTheSettingsOfTheMoment() throws Exception {
        storeChapter("901");
        mangastream(900);
        jaiminisbox(900);
        ServiceController<MangaCheckService> service = Robolectric.buildService(MangaCheckService.class).create().startCommand(0, 1);
        // The first command asks each site once and finds nothing, since both list only up to 900.
        await(() -> server.getRequestCount() == 2);

        // The user sets another chapter and turns MangaStream off before the next alarm.
        storeChapter("905");
        preferences.edit().putBoolean(app.getString(R.string.preference_mangastream_notifications), false).commit();
        mangastream(905);
        jaiminisbox(905);
        // Start id 2 on the same service reads the new preferences. With MangaStream off and 905
        // listed, two more requests move the stored value to 906, and the notification names
        // Jaimini's Box.
        service.startCommand(0, 2);
        await(() -> "906".equals(storedChapter()) && server.getRequestCount() == 4);
        assertEquals("Jaimini's Box has the new chapter.", shadowOf(notifications().getNotification(1)).getContentText().toString());

        // The user clears the chapter while a check finds it: the check ends.
        onRequest = () -> storeChapter("");
        jaiminisbox(906);
        service.startCommand(0, 3);
        await(() -> "".equals(storedChapter()));
        // Leaves time for a check that kept going to send another request. The count stays at 5:
        // one fetch after the earlier 4.
        Thread.sleep(300);
        assertEquals(5, server.getRequestCount());
    }

    @Test
    public void checkLeavesADisabledSiteAlone() throws Exception {
        storeChapter("901");
        preferences.edit().putBoolean(app.getString(R.string.preference_jaiminisbox_notifications), false).commit();
        mangastream(900);
        jaiminisbox(901);
        check();
        await(() -> server.getRequestCount() == 1);
        // Leaves time for a check that would ask the second site to do so.
        Thread.sleep(300);

        assertEquals(1, server.getRequestCount());
        // The one recorded request was for MangaStream.
        assertEquals("mangastream.com", server.takeRequest().getHeader("Host"));
        assertEquals(0, notifications().size());
        assertEquals("901", storedChapter());
    }

    @Test
    public void checkWithoutAChapterFetchesOneOrNotifiesThatItHasNone() throws Exception {
        mangastream(900);
        check();
        // Without a stored chapter, the check fetches the latest, 900, and stores 901.
        await(() -> "901".equals(storedChapter()));

        storeChapter("");
        // Both sites now drop the connection. With the chapter empty, the check finds no number
        // and posts notification 2.
        pages.clear();
        check();
        await(() -> notifications().getNotification(2) != null);
        Notification notification = notifications().getNotification(2);
        assertEquals(app.getString(R.string.notification_manga_no_number_title), shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.notification_manga_no_number_text), shadowOf(notification).getContentText().toString());
    }

    @Test
    public void feedbackButtonOpensAMailDraftToTheDeveloper() throws Exception {
        MainActivity activity = open(R.id.menu_feedback);
        activity.findViewById(R.id.about_send_feedback).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        // For a mailto URI, the scheme-specific part is the address.
        assertEquals(app.getString(R.string.about_developer_mail), mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback on Chapter Lookout", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.about_email_start), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherAppsShowsItsStaticContentInPlaceOfTheOverview() throws Exception {
        MainActivity activity = open(R.id.menu_other_apps);
        // Switching to a support fragment removed the overview from the framework manager.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.main_container));
        ViewGroup shown = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        // The other apps text is the first child of the fragment's root view.
        TextView content = (TextView) shown.getChildAt(0);
        assertEquals(app.getString(R.string.other_apps_text), content.getText().toString());
    }
}
