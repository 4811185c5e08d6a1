/*
 * Robolectric tests of the seeds screen, the plot locations screen with its growth reminders, seed
 * cost formatting and SeedsAdapter's flattening. Before each test putSeeds replaces the backend's
 * Seed, PlotLocations and SpecialSeeds rows, so row counts in every test follow from them. Screens
 * are opened through the menu or through plots, and reminders are read back through reminderAt,
 * which opens the reminder database fresh for each read. Lists fill asynchronously, so most checks
 * poll with waitFor before asserting.
 */
package com.quaronex.runescapetimers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quaronex.runescapetimers.activities.MainActivity;
import com.quaronex.runescapetimers.activities.PlotLocationsActivity;
import com.quaronex.runescapetimers.adapters.ReminderDatabase;
import com.quaronex.runescapetimers.adapters.SeedsAdapter;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.quaronex.runescapetimers.models.Seed;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/** Seeds with their prices, plot locations with growth reminders, and the rules they rest on. */
public class SeedsTest extends AppTestBase {

    @Before
    public void putSeeds() throws Exception {
        // Four seeds give the seeds screen two type headers and four seed rows, six in all.
        replaceRows("Seed",
                json("name", "Guam", "type", "herb", "seed_id", 5291, "product_id", 199, "growth", 80),
                json("name", "Marrentill", "type", "herb", "seed_id", 5292, "product_id", 201, "growth", 80),
                json("name", "Potato", "type", "herb", "seed_id", 5318, "product_id", 1942, "growth", 40),
                json("name", "Calquat", "type", "special", "seed_id", 0, "product_id", 5980, "growth", 1280));
        // Guam's screen expects three rows, the "Inactive Plots" header plus Catherby and Falador,
        // so the location with key_herb_count 0 is left out.
        replaceRows("PlotLocations",
                json("name", "Catherby", "key_location", "Catherby", "key_herb_count", 1),
                json("name", "Falador", "key_location", "Falador", "key_herb_count", 1),
                json("name", "Tai Bwo Wannai", "key_location", "Tai Bwo Wannai", "key_herb_count", 0));
        replaceRows("SpecialSeeds", json("key_seed_name", "Calquat", "name", "Tai Bwo Wannai"));
    }

    /** The adapter position of the row that begins with the text. */
    static int position(RecyclerView list, String text) {
        for (int i = 0; i < count(list); i++) {
            // Appending " | " matches the row's first text whole, so "Herb" would not match a row
            // starting "Herbs".
            if (texts(list, i).startsWith(text + " | ")) return i;
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void seedsShowUnderTheirTypesAndAHeaderFetchesPricesColouredByTheirRatio() {
        MainActivity main = EventsTest.main();
        tap((RecyclerView) main.findViewById(R.id.navigation_list), 3);
        RecyclerView list = EventsTest.content(main);
        assertEquals("Seeds", main.getTitle());
        assertEquals(6, count(list));
        int herb = position(list, "Herb");
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        // A header spans two grid columns and a seed one.
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(herb));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(position(list, "Guam")));
        // Before prices are fetched, a seed row shows only its name.
        assertEquals("Guam | ", texts(list, position(list, "Guam")));

        View prices = row(list, herb).findViewById(R.id.action);
        prices.performClick();
        // The header's fetch button hides itself once prices are in, which marks the end of the
        // fetch.
        waitFor(() -> prices.getVisibility() == View.GONE);
        TextView guam = (TextView) row(list, position(list, "Guam")).findViewById(R.id.what);
        // The colour follows the ratio of the two numbers: Guam's 12 / 1,250 shows green and
        // Potato's 4 / 6 red.
        assertEquals("12 / 1,250", guam.getText().toString());
        assertEquals(app.getResources().getColor(android.R.color.holo_green_dark), guam.getCurrentTextColor());
        TextView marrentill = (TextView) row(list, position(list, "Marrentill")).findViewById(R.id.what);
        assertEquals(app.getResources().getColor(android.R.color.holo_orange_dark), marrentill.getCurrentTextColor());
        TextView potato = (TextView) row(list, position(list, "Potato")).findViewById(R.id.what);
        assertEquals("4 / 6", potato.getText().toString());
        assertEquals(app.getResources().getColor(android.R.color.holo_red_dark), potato.getCurrentTextColor());

        tap(list, position(list, "Guam"));
        // The activity starts after an asynchronous lookup, so the test peeks until an intent is
        // recorded and only then takes it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent plots = shadowOf(main).getNextStartedActivity();
        assertEquals(PlotLocationsActivity.class.getName(), plots.getComponent().getClassName());
        assertEquals("Guam", ((ParseProxyObject) plots.getSerializableExtra("seed")).getString("name"));
    }

    static PlotLocationsActivity plots(Seed seed) {
        Intent intent = new Intent().putExtra("seed", new ParseProxyObject(seed));
        return Robolectric.buildActivity(PlotLocationsActivity.class, intent).setup().get();
    }

    static Event reminderAt(String location) {
        // Opens and closes the reminder database on each call, so each read sees what the activity
        // has stored so far; null means no reminder at the location.
        ReminderDatabase db = new ReminderDatabase(org.robolectric.RuntimeEnvironment.getApplication()).open();
        Event e = db.getEventForLocation(location);
        db.close();
        return e;
    }

    @Test
    public void tappingAPlotTogglesItsGrowthReminderAndUndoReversesIt() throws Exception {
        // Turns on the full upgrade so that a tap on a plot sets a reminder.
        new SettingsProvider(app).setHasFullUpgrade(true);
        PlotLocationsActivity activity = plots(new Seed("Guam", "herb", 80, 5291, 199));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        // Loading is asynchronous; the title, type capitalised then seed name, appears when it is
        // done.
        waitFor(() -> "Herb/Guam".equals(activity.getTitle()));
        assertEquals(3, count(list));
        assertTrue(texts(list, 0).startsWith("Inactive Plots"));

        long before = System.currentTimeMillis();
        Thread.sleep(600);
        tap(list, position(list, "Catherby"));
        Event reminder = reminderAt("Catherby");
        assertEquals("Your Guam is ready", reminder.getName());
        // Due at tap time plus Guam's growth of 80 minutes, 4,800,000 ms; the two-minute tolerance
        // covers the pause and the time the test takes.
        assertEquals(before + 80 * 60000, reminder.getMillis(), 120000.0);
        // 80 minutes start the message with "1 hours, " for its whole hour.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Reminder set for 1 hours, "));
        // An active plot moves under a new "Active Plots" header, so the list grows from three
        // rows to four and Catherby names its seed.
        waitFor(() -> count(list) == 4 && texts(list, position(list, "Catherby")).equals("Catherby | Currently: Guam | "));
        assertTrue(texts(list, position(list, "Catherby") - 1).startsWith("Active Plots"));

        Thread.sleep(600);
        // The undo action is found by its text; the reminder is gone as soon as it is clicked,
        // before the list updates.
        find(activity.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("UNDO")).performClick();
        assertNull(reminderAt("Catherby"));
        waitFor(() -> count(list) == 3);

        Thread.sleep(600);
        // A second tap on the now active Falador removes its reminder, so tapping toggles.
        tap(list, position(list, "Falador"));
        waitFor(() -> count(list) == 4);
        Thread.sleep(600);
        tap(list, position(list, "Falador"));
        assertNull(reminderAt("Falador"));
        waitFor(() -> count(list) == 3);
    }

    @Test
    public void aSpecialSeedGrowsOnlyAtItsOwnLocation() throws Exception {
        // A special seed is listed only at its locations in SpecialSeeds, here Tai Bwo Wannai
        // under one header.
        PlotLocationsActivity activity = plots(new Seed("Calquat", "special", 1280, 0, 5980));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        waitFor(() -> "Special/Calquat".equals(activity.getTitle()));
        assertEquals(2, count(list));
        assertEquals("Tai Bwo Wannai | ", texts(list, 1));

        // A special seed with no location of its own shows an empty list.
        rest("POST", "classes/Seed", json("name", "Spirit", "type", "special", "growth", 320));
        PlotLocationsActivity nowhere = plots(new Seed("Spirit", "special", 320, 0, 0));
        RecyclerView empty = (RecyclerView) nowhere.findViewById(R.id.my_recycler_view);
        waitFor(() -> empty.isShown());
        assertEquals(0, count(empty));
    }

    @Test
    public void aSeedThatTheBackendNoLongerHasCrashesNothing() throws Exception {
        // A reminder at Catherby for a seed the backend does not have must neither stop the screen
        // nor mark Catherby active, so three rows remain.
        EventsTest.store(app, EventsTest.seedReminder("lost", "Catherby", System.currentTimeMillis() + 60000, 5));
        PlotLocationsActivity activity = plots(new Seed("Guam", "herb", 80, 5291, 199));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.my_recycler_view);
        waitFor(() -> list.isShown());
        assertTrue(texts(list, 0).startsWith("Inactive Plots"));
        assertEquals(3, count(list));

        MainActivity main = EventsTest.main();
        tap((RecyclerView) main.findViewById(R.id.navigation_list), 3);
        RecyclerView seeds = EventsTest.content(main);
        // The position is read while the seed rows still exist; after the table is emptied, the
        // tap finds no seed and starts nothing.
        int marrentill = position(seeds, "Marrentill");
        replaceRows("Seed");
        tap(seeds, marrentill);
        PlotLocationsActivity missing = plots(new Seed("Marrentill", "herb", 80, 5292, 201));
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Opening the screen directly for the removed seed shows no rows.
        assertEquals(0, ((RecyclerView) missing.findViewById(R.id.my_recycler_view)).getChildCount());
    }

    @Test
    public void costsAreFormattedWithThousandsAndUnknownOnesShowAsDashes() {
        Seed seed = new Seed();
        // Worked cases: "1.5k" becomes 1,500, "12.7" is cut to 12 rather than rounded, "1,250"
        // stays, and anything unreadable, empty or null shows "--".
        String[][] cases = {{"1.5k", "1,500"}, {"12.7", "12"}, {"1,250", "1,250"}, {null, "--"}, {"lots", "--"}, {"", "--"}, {"--", "--"}};
        Locale locale = Locale.getDefault();
        try {
            // The game writes its prices the same way whatever the device's language.
            for (Locale deviceLocale : new Locale[] {Locale.US, Locale.GERMANY}) {
                Locale.setDefault(deviceLocale);
                for (String[] c : cases) {
                    seed.setSeedCost(c[0]);
                    assertEquals(c[0], c[1], seed.getSeedCost());
                }
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void mapAdapterFlattensEachTypeUnderItsHeader() {
        Seed a = new Seed("Apple", "tree", 1, 1, 1), b = new Seed("Banana", "tree", 1, 1, 1), c = new Seed("Guam", "herb", 1, 1, 1);
        HashMap<String, ArrayList<?>> data = new HashMap<>();
        data.put("tree", new ArrayList<>(Arrays.asList(b, a)));
        data.put("herb", new ArrayList<>(Arrays.asList(c)));
        SeedsAdapter adapter = new SeedsAdapter(data, null);

        assertEquals(5, adapter.getItemCount());
        ArrayList<String> flat = adapter.getFlattenedData();
        // HashMap order is not fixed, so the test locates each header instead of assuming which
        // comes first.
        int tree = flat.indexOf("tree"), herb = flat.indexOf("herb");
        // Within a type, seeds come out sorted by name: Banana, Apple in gives Apple, Banana out.
        assertEquals(Arrays.asList("tree", "Apple", "Banana"), flat.subList(tree, tree + 3));
        assertEquals(Arrays.asList("herb", "Guam"), flat.subList(herb, herb + 2));
        assertTrue(adapter.isHeader(tree) && adapter.isHeader(herb));
        assertFalse(adapter.isHeader(tree + 2));
        assertEquals("tree", adapter.getTypeForPosition(tree + 2));
        assertEquals("herb", adapter.getTypeForPosition(herb + 1));
        assertEquals(Arrays.asList(a, b), adapter.getItemsForType("tree"));
        assertTrue(adapter.getItemsForType("fruit").isEmpty());
    }
}
