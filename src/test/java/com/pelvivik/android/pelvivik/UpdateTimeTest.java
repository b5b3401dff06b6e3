/*
 * Robolectric tests that drive the UpdateTime screen against the stub ad SDK and a local
 * TimeServer, checking toasts, views, preferences, logs and the contacts table. Each test stores
 * two contacts on one device id and opens the screen for a number. It then moves the paused main
 * looper by hand: idleFor passes the stub ad's 3-second load, and waitFor polls for HTTP replies
 * that finish on another thread.
 */
package com.pelvivik.android.pelvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.appodeal.ads.Appodeal;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvivik.android.pelvivik.utilities.AppHelper;
import com.pelvivik.android.pelvivik.utilities.ContactStore;
import com.pelvivik.android.pelvivik.utilities.DateHelper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import timeserver.TimeServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTimeTest {

    /**
     * TimeServer binds this host and port and answers only this path, so the screen's ad reports
     * must go here; when no server runs, requests fail.
     */
    private static final String URL = "http://127.0.0.1:8642/update_time_ad";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The assertions read the bound number, date, ad count and wait time from ads_preference, and
     * the server token and its expired flag from ad_token.
     */
    private final SharedPreferences adPrefs = context.getSharedPreferences("ads_preference", Context.MODE_PRIVATE);
    private final SharedPreferences tokenPrefs = context.getSharedPreferences("ad_token", Context.MODE_PRIVATE);

    /**
     * Runs before each test. Both contacts share androidid device-1 and start at time 0, so the
     * server counts them as one device and treats a second number as a different contact.
     */
    @Before
    public void addContacts() {
        for (String number : new String[]{"5550001", "5550002"}) {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("androidid", "device-1");
            values.put("time", "0");
            ContactStore.getInstance(context).getWritableDatabase().insert("contacts", null, values);
        }
    }

    private UpdateTime open(String number) {
        return Robolectric.buildActivity(UpdateTime.class, new Intent(context, UpdateTime.class).putExtra("number", number)).setup().get();
    }

    private static void idleFor(long seconds) {
        // Advances the paused main looper's clock and runs whatever falls due, such as the stub ad
        // load posted 3000 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, because replies arrive off the main thread
        // and reach the screen only when the looper idles; the final assert fails the test on
        // timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Loads an ad and plays it, as the ad SDK does once the button lets it. */
    private static void finishAd(UpdateTime activity) throws InterruptedException {
        // Waits until the stub ad has loaded. show then runs the shown, finished and closed
        // callbacks at once and skips the button's checks, so the progress view is already up when
        // show returns.
        idleFor(3);
        Appodeal.show(activity, Appodeal.REWARDED_VIDEO);
        View progress = activity.findViewById(R.id.update_time_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void openingBindsTheDayToTheFirstContact() {
        UpdateTime activity = open("5550001");

        assertEquals(View.GONE, activity.findViewById(R.id.update_time_progress).getVisibility());
        // Opening copies the contact's androidid into app_preference and binds the day to today's
        // date, zero ads and this number.
        assertEquals("device-1", context.getSharedPreferences("app_preference", Context.MODE_PRIVATE).getString("android_id", null));
        assertEquals(DateHelper.getInstance().getCurrentDate(), adPrefs.getString("date", null));
        assertEquals(0, adPrefs.getLong("ads_watched", -1));
        assertEquals("5550001", adPrefs.getString("Number", null));
        assertTrue(Appodeal.disabledNetworks.contains("facebook"));
        idleFor(3);
        assertTrue(Appodeal.isLoaded(Appodeal.REWARDED_VIDEO));

        // A second contact opened on the same day leaves the bound number unchanged.
        open("5550002");
        assertEquals("5550001", adPrefs.getString("Number", null));
    }

    @Test
    public void watchAdButtonAppliesTheRules() throws Exception {
        UpdateTime activity = open("5550001");
        View button = activity.findViewById(R.id.watch_ad);

        // Before the ad loads, a click only asks the user to wait; after the 3-second load, the
        // next click's toast invites another click.
        button.performClick();
        assertEquals("Please Wait For The Ad To Load", toast());
        idleFor(3);
        assertEquals("Ad is now Loaded! Click Again !!", toast());

        adPrefs.edit().putString("Number", "5550002").commit();
        button.performClick();
        assertEquals("Video Ads can be watched only for one contact per day.", toast());

        adPrefs.edit().putString("Number", "5550001").putLong("ads_watched", 10).commit();
        button.performClick();
        assertEquals("You have reached maximum ad limits for today.", toast());

        // A wait 150500 ms ahead shows as 2 minutes and 30 seconds: the extra 500 ms covers the
        // time until the click, so the whole seconds still come to 150.
        adPrefs.edit().putLong("ads_watched", 9).putLong("ad_wait_time", System.currentTimeMillis() + 150500).commit();
        button.performClick();
        assertEquals("Next Ad can be watched after 2 minutes and 30 seconds.", toast());

        adPrefs.edit().remove("ad_wait_time").commit();
        // With every rule passed, the click shows progress and uses up the ad; no server runs
        // here, so the request fails and logs once under in_volley.
        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_time_progress).getVisibility());
        assertFalse(Appodeal.isLoaded(Appodeal.REWARDED_VIDEO));
        waitFor(() -> ShadowLog.getLogsForTag("in_volley").size() == 1);
    }

    @Test
    public void finishedAdGetsTimeFromTheServer() throws Exception {
        // Accepts versioncode 1 and up. Since no token has been issued yet for device-1, it
        // expects the key to be the hash of the ad id alone.
        TimeServer server = new TimeServer(URL, context.getString(R.string.ad_id), 1);
        try {
            UpdateTime activity = open("5550001");
            View button = activity.findViewById(R.id.watch_ad);
            View progress = activity.findViewById(R.id.update_time_progress);
            long before = System.currentTimeMillis();
            idleFor(3);
            button.performClick();
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitFor(() -> progress.getVisibility() == View.GONE);

            assertEquals("Time Updated Successfully !!", toast());
            long waitTime = adPrefs.getLong("ad_wait_time", 0) - System.currentTimeMillis();
            // About 150000 ms of wait is set after each ad; the lower bound leaves 5 seconds for
            // the test to run.
            assertTrue(waitTime > 145000 && waitTime <= 150000);
            assertEquals(1, adPrefs.getLong("ads_watched", 0));
            assertFalse(tokenPrefs.getBoolean("expired", true));
            String token = tokenPrefs.getString("token", "");
            assertFalse(token.isEmpty());
            long time = Long.parseLong(contactTime("5550001"));
            // The server adds PERIOD, one hour, to the later of now and the contact's last time.
            // With no last time that gives now plus an hour, which lies between these bounds.
            assertTrue(time >= before + TimeServer.PERIOD && time <= System.currentTimeMillis() + TimeServer.PERIOD);
            assertTrue(FirebaseMessaging.getInstance().topics.contains("5550001"));

            adPrefs.edit().remove("ad_wait_time").commit();
            idleFor(3);
            button.performClick();
            waitFor(() -> progress.getVisibility() == View.GONE);
            assertEquals("Time Updated Successfully !!", toast());
            assertEquals(2, adPrefs.getLong("ads_watched", 0));
            // Each success issues a new token, which the app must use for its next key.
            assertFalse(token.equals(tokenPrefs.getString("token", "")));
            // The first time is still ahead of now, so the second ad extends it by exactly one
            // more hour.
            assertEquals(time + TimeServer.PERIOD, Long.parseLong(contactTime("5550001")));
        } finally {
            server.stop();
        }
    }

    private String contactTime(String number) {
        try (Cursor cursor = ContactStore.getInstance(context).getContact(number)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("time"));
        }
    }

    @Test
    public void serverRefusalsLeaveTheTokenExpired() throws Exception {
        String adId = context.getString(R.string.ad_id);
        TimeServer server = new TimeServer(URL, adId, 1);
        try {
            UpdateTime activity = open("5550001");
            // A key made from a token the server never issued gets alpha_check, which the app
            // shows as the network ban message.
            tokenPrefs.edit().putString("token", "stale").commit();
            finishAd(activity);
            assertEquals("This network in banned for few minutes because of misuse,Meanwhile please switch to different wifi or contact support", toast());
            assertTrue(tokenPrefs.getBoolean("expired", false));

            // With no token the key matches again, and ten ads then reach the server's daily limit
            // for device-1.
            tokenPrefs.edit().remove("token").commit();
            for (int i = 0; i < 10; i++) {
                finishAd(activity);
            }
            // The local count is reset, so the server's crossed_ad_limits refusal is what must set
            // it back to 10.
            adPrefs.edit().putLong("ads_watched", 0).commit();
            finishAd(activity);
            assertEquals("You have already reached maximum ads limit.", toast());
            assertEquals(10, adPrefs.getLong("ads_watched", 0));
            assertTrue(tokenPrefs.getBoolean("expired", false));

            UpdateTime other = open("5550002");
            // The second screen claims its own number, but the server has 5550001 bound for the
            // day and sends it back as main_number.
            adPrefs.edit().putString("Number", "5550002").commit();
            finishAd(other);
            assertEquals("Video ads can be watched only for one contact.", toast());
            assertEquals("5550001", adPrefs.getString("Number", null));
            assertTrue(tokenPrefs.getBoolean("expired", false));
        } finally {
            server.stop();
        }

        // This server's lowest accepted version is above the app's, so it refuses with
        // need_update.
        server = new TimeServer(URL, adId, AppHelper.getVersionCode() + 1);
        UpdateTime activity = open("5550001");
        try {
            finishAd(activity);
            assertEquals("This Version is OutDated,Please update from PlayStore.", toast());
            assertTrue(tokenPrefs.getBoolean("expired", false));
        } finally {
            server.stop();
        }

        // With no server left the request fails; only this failure, and none of the refusals, is
        // expected to log under in_volley.
        finishAd(activity);
        assertEquals(1, ShadowLog.getLogsForTag("in_volley").size());
        assertEquals("Time could not be updated, please try again.", toast());
        assertTrue(tokenPrefs.getBoolean("expired", false));
    }

    @Test
    public void payButtonOpensPaymentForTheContact() {
        // The pay button opens UpdateTimePay with the same number, and that screen shows it as its
        // title.
        UpdateTime activity = open("5550001");
        activity.findViewById(R.id.pay).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateTimePay.class.getName(), started.getComponent().getClassName());
        assertEquals("5550001", started.getStringExtra("number"));
        assertEquals("5550001", Robolectric.buildActivity(UpdateTimePay.class, started).setup().get().getTitle());
    }
}
