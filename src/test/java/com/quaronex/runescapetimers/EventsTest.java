/*
 * Drives the app's main screens under Robolectric. The backend is filled through replaceRows and
 * the local reminder table through store, and the tests then check rows, titles and the intents
 * that taps start. Each test builds its activities fresh and waits on the main looper through
 * waitFor. Backend times are derived from the current clock and placed by UTC day, hour and
 * minute. The last two tests exercise Event and the row adapters directly.
 */
package com.quaronex.runescapetimers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.quaronex.runescapetimers.activities.MainActivity;
import com.quaronex.runescapetimers.activities.WeeklyScheduleActivity;
import com.quaronex.runescapetimers.adapters.AllEventAdapter;
import com.quaronex.runescapetimers.adapters.BaseAdapter;
import com.quaronex.runescapetimers.adapters.EventAdapter;
import com.quaronex.runescapetimers.adapters.ReminderDatabase;
import com.quaronex.runescapetimers.models.Distraction;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.quaronex.runescapetimers.models.ViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Upcoming events, the distractions list, the weekly schedules and the rules they rest on. */
public class EventsTest extends AppTestBase {
    /**
     * Milliseconds, so HOUR is 3,600,000 and 25 * HOUR is just over a day.
     */
    static final long MINUTE = 60000, HOUR = 60 * MINUTE;

    /**
     * setup carries the activity through create, start and resume, so onCreate has already asked
     * for the upcoming events fragment.
     */
    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fragment commits run later on the main thread. Executing them first makes the content frame
     * hold the current fragment's list before the lookup.
     */
    static RecyclerView content(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return (RecyclerView) main.findViewById(R.id.content_frame).findViewById(R.id.my_recycler_view);
    }

    /**
     * Writes reminder rows straight into the local table and closes its own handle, leaving none
     * open while the app reads it.
     */
    static void store(Context ctx, Event... events) {
        ReminderDatabase db = new ReminderDatabase(ctx).open();
        for (Event e : events) db.addEvent(e);
        db.close();
    }

    /**
     * The id becomes the reminder's notification id. The name and message formats are the ones the
     * seed rows and assertions in these tests match on.
     */
    static Event seedReminder(String seed, String location, long millis, long id) {
        return new Event("Your " + seed + " is ready", "Your " + seed + " at " + location + " is ready", millis, id);
    }

    @Test
    public void upcomingEventsListsNextEventsAndDueSeedsOfTheNextDaySoonestFirst() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject warbands = distraction("Warbands"), sinkholes = distraction("Sinkholes"), later = distraction("Later");
        // A distraction with no events yet is passed over.
        replaceRows("Distraction", warbands, sinkholes, later, distraction("Empty"));
        // By time: Sinkholes at +10 min, guam at +15 min, Warbands at +20 min. Only three rows are
        // expected, so Later at +25 h and the onion reminder at +7 h are not listed.
        replaceRows("Event", event(warbands, now + 20 * MINUTE), event(sinkholes, now + 10 * MINUTE), event(later, now + 25 * HOUR));
        store(app, seedReminder("guam", "Catherby", now + 15 * MINUTE, 7), seedReminder("onion", "Falador", now + 7 * HOUR, 8));

        MainActivity main = main();
        RecyclerView list = content(main);
        assertEquals(3, count(list));
        assertTrue(list.isShown());
        // The seconds of game time are always 00 because event() sends only day, hour and minute.
        // The minute count is left open because time passes after now is read.
        assertTrue(texts(list, 0), texts(list, 0).matches("Sinkholes \\| Game time: \\d\\d:\\d\\d:00 \\| Local time: .* \\| \\d+ minutes \\| "));
        assertTrue(texts(list, 1).startsWith("Your guam will be ready | "));
        assertTrue(texts(list, 2).startsWith("Warbands | "));

        // A swipe reloads from the backend rather than from the cache.
        replaceRows("Event", event(warbands, now + 5 * MINUTE), event(sinkholes, now + 10 * MINUTE), event(later, now + 25 * HOUR));
        Thread.sleep(600);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        // Warbands moved to +5 min, so a reload from the backend puts it ahead of Sinkholes at +10
        // min, while a cached answer would leave Sinkholes first.
        waitFor(() -> texts(list, 0).startsWith("Warbands"));

        // A distraction row opens the weekly schedule with the distraction as type and the tapped
        // event as next, both wrapped in ParseProxyObject.
        tap(list, 0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent schedule = shadowOf(main).getNextStartedActivity();
        assertEquals(WeeklyScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals("Warbands", ((ParseProxyObject) schedule.getSerializableExtra("type")).getString("name"));
        // time holds strings for ISO day, hour and minute. Index 0 is the day of the moved +5 min
        // event, from 1 for Monday to 7 for Sunday.
        assertEquals(new DateTime(now + 5 * MINUTE, DateTimeZone.UTC).getDayOfWeek() + "",
                ((ParseProxyObject) schedule.getSerializableExtra("next")).getArray("time").get(0));

        // After the reload, row 2 is the guam reminder (Warbands +5, Sinkholes +10, guam +15). A
        // seed row opens the schedule with no type extra and the reminder as next.
        tap(list, 2);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent seedSchedule = shadowOf(main).getNextStartedActivity();
        assertFalse(seedSchedule.hasExtra("type"));
        assertEquals("Your guam will be ready", ((ParseProxyObject) seedSchedule.getSerializableExtra("next")).getString("name"));
    }

    @Test
    public void distractionsAreOrderedByNextOccurrenceAndAPastOneCountsNextWeek() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject past = distraction("Past"), soon = distraction("Soon");
        replaceRows("Distraction", past, soon, distraction("Empty"));
        // Past's events recur a week later, at 6 days 23 hours 40 minutes and 6 days 23 hours 50
        // minutes from now. Both come after Soon at +10 min, so Soon heads the list.
        replaceRows("Event", event(past, now - 20 * MINUTE), event(past, now - 10 * MINUTE), event(soon, now + 10 * MINUTE));

        MainActivity main = main();
        // Position 2 is DISTRACTIONS in MainActivity, because row 0 is the header. The title comes
        // from the same array entry.
        tap((RecyclerView) main.findViewById(R.id.navigation_list), 2);
        assertEquals("Distractions", main.getTitle());
        RecyclerView list = content(main);
        // Empty has no events, so only Past and Soon appear.
        assertEquals(2, count(list));
        assertTrue(texts(list, 0).startsWith("Soon | "));
        // The nearer recurrence, 7 days less 20 minutes, gives 40 minutes. The pattern also
        // accepts 3x in case a minute passes before the check.
        assertTrue(texts(list, 1), texts(list, 1).matches("Past \\| .* \\| 6 days, 23 hours, [34]\\d minutes \\| "));

        tap(list, 1);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent schedule = shadowOf(main).getNextStartedActivity();
        assertEquals("Past", ((ParseProxyObject) schedule.getSerializableExtra("type")).getString("name"));
        // Index 2 of time is the minute. The schedule opens on the -20 min event, the earlier one
        // and so the next by weekly recurrence.
        assertEquals(new DateTime(now - 20 * MINUTE, DateTimeZone.UTC).getMinuteOfHour() + "",
                ((ParseProxyObject) schedule.getSerializableExtra("next")).getArray("time").get(2));
    }

    /** Opens the page of the day and returns its list. */
    static RecyclerView page(WeeklyScheduleActivity schedule, int day) {
        ((ViewPager) schedule.findViewById(R.id.pager)).setCurrentItem(day - 1);
        // A one-element array lets the lambda store what it finds, since captured locals must be
        // effectively final.
        RecyclerView[] list = new RecyclerView[1];
        // The pager creates page fragments later and can keep neighbouring ones too. The right
        // fragment is therefore matched by its day argument and polled until its view and adapter
        // exist.
        waitFor(() -> {
            for (Fragment f : schedule.getSupportFragmentManager().getFragments()) {
                if (f.getArguments().getInt("day") == day && f.getView() != null) {
                    list[0] = (RecyclerView) f.getView().findViewById(R.id.my_recycler_view);
                }
            }
            return list[0] != null && list[0].getAdapter() != null;
        });
        return rows(list[0]);
    }

    @Test
    public void weeklyScheduleShowsTheDistractionsEventsOfEachDayAndTogglesAReminder() throws Exception {
        // Reminders are gated on the upgrade flag. Without it, scheduling only shows a toast, as
        // RemindersTest checks.
        new SettingsProvider(app).setHasFullUpgrade(true);
        long next = System.currentTimeMillis() + 10 * MINUTE;
        // A second Warbands event at UTC midnight of the same day gives that day's page two rows:
        // midnight first, then the next event. The Other event at the same time belongs to another
        // distraction.
        long startOfDay = new DateTime(next, DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();
        JSONObject warbands = distraction("Warbands"), other = distraction("Other");
        // The fixed objectId lets the next extra below point at this backend row.
        JSONObject nextEvent = event(warbands, next).put("objectId", "nextEvent1");
        replaceRows("Distraction", warbands, other);
        replaceRows("Event", nextEvent, event(warbands, startOfDay), event(other, next));

        Distraction type = new Distraction();
        type.setObjectId(warbands.getString("objectId"));
        type.setName("Warbands");
        Event event = new Event("Warbands", "", next, 0);
        event.setObjectId("nextEvent1");
        Intent intent = new Intent(app, WeeklyScheduleActivity.class)
                .putExtra("type", new ParseProxyObject(type)).putExtra("next", new ParseProxyObject(event));
        WeeklyScheduleActivity schedule = Robolectric.buildActivity(WeeklyScheduleActivity.class, intent).setup().get();
        waitFor(() -> "Warbands".equals(schedule.getTitle()));
        ViewPager pager = (ViewPager) schedule.findViewById(R.id.pager);
        // One page per weekday, indexed 0 for Monday to 6 for Sunday. The pager opens on the next
        // event's UTC day.
        assertEquals(7, pager.getAdapter().getCount());
        int day = new DateTime(next, DateTimeZone.UTC).getDayOfWeek();
        assertEquals(day - 1, pager.getCurrentItem());

        RecyclerView list = page(schedule, day);
        assertEquals(2, count(list));
        // Row 1 is the next event. The first tap sets its reminder, with a message in the window
        // and the scheduled icon shown, and the second tap undoes both.
        tap(list, 1);
        waitFor(() -> texts(schedule.getWindow().getDecorView()).contains("Reminder set for Warbands"));
        waitFor(() -> row(list, 1).findViewById(R.id.scheduled_icon).getVisibility() == View.VISIBLE);
        tap(list, 1);
        waitFor(() -> texts(schedule.getWindow().getDecorView()).contains("Reminder removed"));
        waitFor(() -> row(list, 1).findViewById(R.id.scheduled_icon).getVisibility() == View.GONE);

        // An event that the backend no longer has leaves the schedule empty.
        event.setObjectId("goneEvent1");
        intent.putExtra("next", new ParseProxyObject(event));
        WeeklyScheduleActivity gone = Robolectric.buildActivity(WeeklyScheduleActivity.class, intent).setup().get();
        // settle gives the backend's answer for the unknown id time to arrive. The pager is
        // expected to stay without an adapter afterwards.
        settle();
        assertNull(((ViewPager) gone.findViewById(R.id.pager)).getAdapter());
    }

    @Test
    public void aSecondFetchOnTheSameObjectsStillAnswers() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject warbands = distraction("Warbands");
        replaceRows("Distraction", warbands);
        replaceRows("Event", event(warbands, now + 10 * MINUTE), event(warbands, now + 20 * MINUTE));
        ParseApi api = new ParseApi(app);
        List<Message> answers = new ArrayList<>();
        // Odd rounds ask for distraction events and even rounds for all upcoming events, so each
        // query runs twice. Each round waits for its own answer before the next starts.
        for (int i = 1; i <= 4; i++) {
            if (i % 2 == 1) api.getUpcomingDistractionEvents(answers::add);
            else api.getAllUpcomingEvents(answers::add);
            // n copies i because the lambda needs an effectively final value.
            int n = i;
            waitFor(() -> answers.size() == n);
        }
        // The fourth answer comes from getAllUpcomingEvents. Its data bundle is expected to count
        // 1, though two Warbands events lie ahead.
        assertEquals(1, answers.get(3).getData().getInt("dataCount"));
        List<Distraction> distractions = new ArrayList<>();
        api.getDistractions((list, e) -> distractions.addAll(list));
        waitFor(() -> !distractions.isEmpty());
        List<List<Event>> next = new ArrayList<>();
        // getNextEvent is called twice on the same Distraction object, and both calls must answer.
        for (int i = 1; i <= 2; i++) {
            distractions.get(0).getNextEvent((list, e) -> next.add(list));
            int n = i;
            waitFor(() -> next.size() == n);
        }
    }

    @Test
    public void seedScheduleListsStoredSeedRemindersAndRemovesAHarvestedOne() {
        long now = System.currentTimeMillis();
        // guam is due in 10 minutes and onion was due 10 minutes ago. Their pages are found by the
        // device zone's weekday of those times.
        store(app, seedReminder("guam", "Catherby", now + 10 * MINUTE, 11), seedReminder("onion", "Falador", now - 10 * MINUTE, 12));

        WeeklyScheduleActivity schedule = Robolectric.buildActivity(WeeklyScheduleActivity.class).setup().get();
        assertEquals("Seed schedule", schedule.getTitle());
        // With no extras, the activity is the seed schedule. It opens on today's weekday in the
        // default zone, unlike the UTC days of a distraction schedule.
        assertEquals(new LocalDate().getDayOfWeek() - 1, ((ViewPager) schedule.findViewById(R.id.pager)).getCurrentItem());
        RecyclerView future = page(schedule, new DateTime(now + 10 * MINUTE).getDayOfWeek());
        // The guam reminder is expected as the last row of its day's page.
        assertTrue(texts(future, count(future) - 1).startsWith("Your guam will be ready | "));
        RecyclerView due = page(schedule, new DateTime(now - 10 * MINUTE).getDayOfWeek());
        int rows = count(due);
        // A reminder whose time has passed reads as ready for harvest, with its location on a
        // separate line.
        assertTrue(texts(due, 0), texts(due, 0).matches("Your onion is ready for harvest \\| .* \\| Located at Falador \\| "));

        // Tapping a harvested seed removes it from the page and from the table, leaving only the
        // guam reminder stored.
        tap(due, 0);
        waitFor(() -> due.getAdapter().getItemCount() == rows - 1);
        ReminderDatabase db = new ReminderDatabase(app).open();
        assertEquals(1, db.getSeedEvents().size());
        db.close();
    }

    @Test
    public void eventTimesAreUtcDayHourAndMinuteInTheCurrentWeek() {
        // Thursday is ISO day 4. Event keeps only the UTC day, hour and minute, so the seconds
        // drop and the millis move into the current week.
        DateTime thursday = new DateTime(2026, 12, 17, 9, 41, 30, DateTimeZone.UTC);
        Event e = new Event("n", "m", thursday.getMillis(), 1);
        assertEquals(Arrays.asList("4", "9", "41"), e.getTimes());
        assertEquals(4, e.getDayOfWeek());
        DateTime inThisWeek = new DateTime(e.getMillis(), DateTimeZone.UTC);
        assertEquals(DateTime.now(DateTimeZone.UTC).getWeekOfWeekyear(), inThisWeek.getWeekOfWeekyear());
        // The expected millis are the same weekday at 09:41:00, with the week and week-year taken
        // from the stored time.
        assertEquals(thursday.withSecondOfMinute(0).withWeekOfWeekyear(inThisWeek.getWeekOfWeekyear()).withWeekyear(inThisWeek.getWeekyear()).getMillis(), e.getMillis());

        // These take day, hour, minute and notification id. The comparator orders by place in the
        // week, so Monday 00:00 sorts first and Sunday 23:59 last.
        Event monday = new Event("n", "m", 1, 0, 0, 2), sunday = new Event("n", "m", 7, 23, 59, 3);
        ArrayList<Event> events = new ArrayList<>(Arrays.asList(sunday, e, monday));
        Collections.sort(events, new Event.TimeComparator());
        assertEquals(Arrays.asList(monday, e, sunday), events);
    }

    /**
     * Creates and binds row 0 directly, without layout, so colours and countdown text can be read
     * at once.
     */
    static ViewHolder bind(BaseAdapter adapter, MainActivity main) {
        ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    @Test
    public void countdownsDropSecondsAndAPastRowIsRedWithoutOneUnlessItRecursNextWeek() {
        MainActivity main = main();
        DateTime now = new DateTime();
        EventAdapter adapter = new EventAdapter(main, new ArrayList<>(Arrays.asList(new Event("n", "m", now.minusMinutes(10).getMillis(), 1))), null);
        // Zero units are left out, as the hours are for 1 day 3 minutes. Seconds show only when no
        // larger unit remains, as with 30.5 seconds giving 30 seconds.
        assertEquals("2 hours, 5 minutes", adapter.getTime(now.plusHours(2).plusMinutes(5).plusSeconds(30)));
        assertEquals("1 days, 3 minutes", adapter.getTime(now.plusDays(1).plusMinutes(3).plusSeconds(1)));
        assertEquals("30 seconds", adapter.getTime(now.plusSeconds(30).plusMillis(500)));

        // EventAdapter treats the event 10 minutes ago as past, so the card is red and the
        // countdown is hidden.
        ViewHolder past = bind(adapter, main);
        assertEquals(Color.RED, ((CardView) past.itemView).getCardBackgroundColor().getDefaultColor());
        assertEquals(View.GONE, past.mCountdown.getVisibility());

        // AllEventAdapter treats the same event as weekly. Its countdown runs to next week's
        // occurrence, just under 6 days 23 hours 50 minutes with seconds dropped, so it shows 4x
        // minutes.
        ViewHolder recurring = bind(new AllEventAdapter(main, (ArrayList<Event>) adapter.getData(), null), main);
        assertEquals(Color.WHITE, ((CardView) recurring.itemView).getCardBackgroundColor().getDefaultColor());
        assertTrue(recurring.mCountdown.getText().toString().startsWith("6 days, 23 hours, 4"));
    }
}
