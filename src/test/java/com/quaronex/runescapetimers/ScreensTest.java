/*
 * Robolectric tests that drive navigation, the adventurer's log, the settings screen, the log
 * database and proxy objects, using helpers inherited from AppTestBase and the screen launcher of
 * EventsTest. Menu rows are tapped, and the result is read from the content frame or from the
 * intent the shadow recorded. Services the app starts are only recorded, so the log tests call
 * deliverStartedService after each start to run the updater. Settings are written on the screen
 * and read back through SettingsProvider, which uses the same default preferences.
 */
package com.quaronex.runescapetimers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.quaronex.runescapetimers.activities.AdventurersLog;
import com.quaronex.runescapetimers.activities.MainActivity;
import com.quaronex.runescapetimers.activities.PlotLocationsActivity;
import com.quaronex.runescapetimers.activities.SettingsActivity;
import com.quaronex.runescapetimers.activities.WeeklyScheduleActivity;
import com.quaronex.runescapetimers.adapters.AdventuresDatabase;
import com.quaronex.runescapetimers.fragments.DDListFragment;
import com.quaronex.runescapetimers.fragments.SeedTypeFragment;
import com.quaronex.runescapetimers.fragments.UpcomingEventsFragment;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.quaronex.runescapetimers.models.Seed;

import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Launch and navigation, the adventurer's log, the settings and the public calls. */
public class ScreensTest extends AppTestBase {

    @Test
    public void theAppOpensOnUpcomingEventsAndItsNavigationListReachesEveryScreen() {
        assertTrue(app instanceof MyApplication);
        MainActivity main = EventsTest.main();
        assertEquals("Upcoming events", main.getTitle());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        RecyclerView navigation = (RecyclerView) main.findViewById(R.id.navigation_list);
        // Row 0 is the menu heading; texts puts " | " after each text of a row, so the single text
        // "Menu" reads "Menu | ".
        assertEquals("Menu | ", texts(navigation, 0));

        // Indexed by row number: index 0 stays null because the heading row is never tapped, and
        // rows 1 to 3 swap fragments in the content frame.
        Class<?>[] fragments = {null, UpcomingEventsFragment.class, DDListFragment.class, SeedTypeFragment.class};
        // The order 2, 3, 1 changes the fragment on every tap and ends on upcoming events, which
        // is already shown at launch, so tapping 1 first would prove nothing.
        for (int row : new int[] {2, 3, 1}) {
            tap(navigation, row);
            // Fragment transactions commit later on the main looper, so without this
            // findFragmentById could still return the previous fragment.
            main.getSupportFragmentManager().executePendingTransactions();
            assertEquals(fragments[row], main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
        }
        Class<?>[] activities = {WeeklyScheduleActivity.class, AdventurersLog.class, SettingsActivity.class};
        // Rows 4 to 6 start activities instead; for row 5, activities[row - 4] is activities[1],
        // AdventurersLog.
        for (int row = 4; row <= 6; row++) {
            tap(navigation, row);
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // intent from its own tap.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(activities[row - 4].getName(), started.getComponent().getClassName());
            assertNull(started.getExtras());
        }
    }

    /** Delivers the service that the app started, as Android would. */
    void deliverStartedService() {
        // Robolectric records a started service without running it; this takes the recorded intent
        // out of the queue, so each call needs a new start by the app since the last one.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ALogUpdaterService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ALogUpdaterService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void theLogStoresEachItemOfThePlayersFeedOnceAndAFailedFetchStillEndsTheRefresh() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_name", "Player").commit();
        AdventurersLog log = Robolectric.buildActivity(AdventurersLog.class).setup().get();
        // Runs the updater queued by the time the activity is set up; the rows below appear only
        // after it has run.
        deliverStartedService();
        RecyclerView list = (RecyclerView) log.findViewById(R.id.my_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Levelled up Farming. | I levelled my Farming skill, I am now level 50. | ", texts(list, 0));

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) log.findViewById(R.id.swipe_container);
        // onRefresh is called directly, so the spinner is switched on here as the swipe gesture
        // would do; the refresh has ended when the screen turns it off.
        swipe.setRefreshing(true);
        log.onRefresh();
        deliverStartedService();
        waitFor(() -> !swipe.isRefreshing());
        // The same two items fetched again still give two rows, as items are stored once per guid.
        assertEquals(2, count(list));

        // With a user whose feed fetch fails, the spinner must still go off and the two stored
        // rows must stay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_name", "Nobody").commit();
        swipe.setRefreshing(true);
        log.onRefresh();
        deliverStartedService();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, count(list));
    }

    @Test
    public void closedScreensNoLongerListenForUpdates() throws Exception {
        // PlotLocationsActivity reads its seed from the "seed" extra as a ParseProxyObject; the
        // Seed arguments are name, type, growth, seed id and product id.
        Intent guam = new Intent().putExtra("seed", new ParseProxyObject(new Seed("Guam", "herb", 80, 5291, 199)));
        List<ActivityController<?>> screens = List.of(Robolectric.buildActivity(AdventurersLog.class).setup(),
                Robolectric.buildActivity(WeeklyScheduleActivity.class).setup(), Robolectric.buildActivity(PlotLocationsActivity.class, guam).setup());
        // The support LocalBroadcastManager keeps its registrations in the private map mReceivers;
        // reflection shows what is still registered and breaks if that field is renamed.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<?, ?> listening = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app));
        assertTrue(listening.size() >= 4);
        // Runs the lifecycle in Android's order, so unregistering in onPause, onStop or onDestroy
        // all count; empty then means every receiver of the shared instance is gone.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        assertTrue(listening.isEmpty());
    }

    /** Opens the minutes preference from its row, picks the value and confirms. */
    static void pickMinutes(SettingsActivity settings, int minutes) {
        // Position 4 is the minutes row; getView builds that row for performItemClick, and the
        // index must follow any change in preference order.
        ListView rows = settings.getListView();
        rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) find(dialog.getWindow().getDecorView(), v -> v instanceof NumberPicker);
        assertEquals(1, picker.getMinValue());
        assertEquals(60, picker.getMaxValue());
        picker.setValue(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void settingsHoldWhatTheJobsReadAndTheMinutesSummaryFollowsThePick() {
        // Values set on the settings screen show up here without reopening anything; before any
        // change they are the notification sound, vibration on, reminders off and 1 minute.
        SettingsProvider provider = new SettingsProvider(app);
        assertEquals("Player", provider.getUserName());
        assertEquals(Uri.parse("content://settings/system/notification_sound"), provider.getRingtoneUri());
        assertTrue(provider.getShouldVibrate());
        assertFalse(provider.getHasReminders());
        assertEquals(1, provider.getTimeBeforeEvent());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("user_name")).setText("Zezima");
        assertEquals("Zezima", provider.getUserName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ((RingtonePreference) settings.findPreference("notifications_new_message_ringtone")).getRingtoneType());
        ((CheckBoxPreference) settings.findPreference("notifications_new_message_vibrate")).setChecked(false);
        assertFalse(provider.getShouldVibrate());

        NumberPickerPreference minutes = (NumberPickerPreference) settings.findPreference("notifications_new_message_alert_before_time");
        // The minutes preference stays disabled until the reminders checkbox is ticked, which also
        // turns getHasReminders on.
        assertFalse(minutes.isEnabled());
        ((CheckBoxPreference) settings.findPreference("notifications_new_message_alert_before_time_enabled")).setChecked(true);
        assertTrue(minutes.isEnabled() && provider.getHasReminders());
        pickMinutes(settings, 5);
        // The summary follows the count: 5 gives "minutes", while 1 below gives the singular
        // "minute".
        assertEquals("5 minutes before event", minutes.getSummary());
        assertEquals(5, provider.getTimeBeforeEvent());
        pickMinutes(settings, 1);
        assertEquals("1 minute before event", minutes.getSummary());
    }

    @Test
    public void firstLaunchIsReportedOncePerVersion() throws Exception {
        SettingsProvider provider = new SettingsProvider(app);
        // The first call reports a first launch and records it as the "seen_1" flag, so the second
        // call on the same version reports false.
        assertTrue(provider.isFirstLaunchForVersion());
        assertFalse(provider.isFirstLaunchForVersion());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("seen_1", false));
    }

    @Test
    public void theLogKeepsOneRowPerGuidAndKnowsItsMostRecentEvent() throws Exception {
        File feed = File.createTempFile("feed", ".xml");
        Files.writeString(feed.toPath(), "<rss version=\"2.0\"><channel>"
                + "<item><title>Old</title><description> first </description><pubDate>Mon, 14 Dec 2026 10:00:00 GMT</pubDate><guid>a</guid></item>"
                + "<item><title>New</title><description>second</description><pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate><guid>b</guid></item>"
                + "<item><title>Old again</title><description>third</description><pubDate>Mon, 14 Dec 2026 09:00:00 GMT</pubDate><guid>a</guid></item>"
                + "</channel></rss>");
        AdventuresDatabase db = new AdventuresDatabase(app).open();
        assertNull(db.getMostRecentEvent());
        for (RssItem item : RssReader.read(feed.toURI().toURL()).getRssItems()) db.addEvent(item);
        // Guid a is stored once: the third item replaces the first, so two rows remain and the
        // kept one carries "third".
        assertEquals(2, db.getEvents().size());
        assertEquals("third", db.getEvents().get(1).getMessage());
        // The most recent is chosen by date: "New" on Tue 15 Dec beats both Mon 14 Dec items, so
        // both the "GMT" and "+0000" forms must parse.
        assertEquals("New", db.getMostRecentEvent().getName());
        db.close();
        feed.delete();
    }

    @Test
    public void aProxyKeepsPlainValuesAndTheObjectIdAndDropsTheRest() {
        Seed seed = new Seed("Guam", "herb", 80, 5291, 199);
        seed.setObjectId("seed1");
        seed.put("tags", new ArrayList<>(java.util.List.of("a")));
        seed.put("tradeable", true);
        seed.put("ratio", 1.5);
        seed.put("big", 5L);
        seed.put("when", new Date());
        ParseProxyObject proxy = new ParseProxyObject(seed);

        assertEquals("seed1", proxy.getString("objectId"));
        assertEquals("Guam", proxy.getString("name"));
        assertEquals(80, proxy.getInt("growth"));
        assertEquals(java.util.List.of("a"), proxy.getArray("tags"));
        assertTrue(proxy.getBoolean("tradeable"));
        // Strings, ints, lists and booleans are kept, but a Double, a Long and a Date are dropped.
        assertFalse(proxy.has("ratio") || proxy.has("big") || proxy.has("when"));
        // A missing key gives a default instead of an error: an empty string, 0, an empty list,
        // false, no bytes and a null user.
        assertEquals("", proxy.getString("missing"));
        assertEquals(0, proxy.getInt("missing"));
        assertTrue(proxy.getArray("missing").isEmpty() && !proxy.getBoolean("missing") && proxy.getBytes("missing").length == 0);
        assertNull(proxy.getParseUser("missing"));
    }
}
