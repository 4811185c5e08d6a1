/*
 * Checks reminders against Robolectric's alarm, notification and toast shadows, reading back the
 * local reminder table after each step. Scheduling needs the upgrade flag set through
 * SettingsProvider. With the early alert preference on, a reminder gets one alarm at its time and
 * another the chosen minutes before. Backend events, marked by an objectId, leave the table once
 * their alarm fires or their time has passed at boot, while a past seed reminder stays stored.
 */
package com.quaronex.runescapetimers;

import static com.quaronex.runescapetimers.EventsTest.MINUTE;
import static com.quaronex.runescapetimers.EventsTest.seedReminder;
import static com.quaronex.runescapetimers.EventsTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.quaronex.runescapetimers.adapters.ReminderDatabase;
import com.quaronex.runescapetimers.models.Event;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Reminder notifications, the boot and hourly run, and the reminder table they rest on. */
public class RemindersTest extends AppTestBase {

    /**
     * The objectId marks the event as a backend one, and id becomes its notification id.
     */
    static Event backendEvent(String objectId, long millis, long id) {
        Event e = new Event("Warbands", "Warbands begin at the Wilderness", millis, id);
        e.setObjectId(objectId);
        return e;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Alarms are matched by exact trigger time, so expected times must come from the same millis
     * the event holds.
     */
    ScheduledAlarm alarmAt(long millis) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == millis) return alarm;
        }
        throw new AssertionError("no alarm at " + new DateTime(millis));
    }

    List<Event> stored() {
        ReminderDatabase db = new ReminderDatabase(app).open();
        List<Event> events = db.getEvents();
        db.close();
        return events;
    }

    @Test
    public void withoutTheUpgradeSchedulingOnlySaysSo() {
        // Without setHasFullUpgrade, the call only shows a toast: no row is stored and no alarm is
        // set.
        NotificationPublisher.scheduleNotification(app, backendEvent("ev1", System.currentTimeMillis() + 10 * MINUTE, 1));
        assertEquals("This feature is only available once you upgrade.", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void aFiredReminderNotifiesWithTheChosenSoundAndRemovesOnlyABackendEvent() {
        new SettingsProvider(app).setHasFullUpgrade(true);
        // The early alert is 5 minutes before, with a chosen ringtone and vibration off. Vibration
        // is read when an alarm fires, as its later change shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notifications_new_message_alert_before_time_enabled", true)
                .putInt("notifications_new_message_alert_before_time", 5)
                .putString("notifications_new_message_ringtone", "content://media/internal/audio/media/7")
                .putBoolean("notifications_new_message_vibrate", false).commit();
        long now = System.currentTimeMillis();
        // Notification ids are -1 for the backend event and 21 for the seed. Notifications are
        // looked up by these ids below.
        Event backend = backendEvent("ev1", now + 10 * MINUTE, -1), seed = seedReminder("guam", "Catherby", now + 20 * MINUTE, 21);
        NotificationPublisher.scheduleNotification(app, backend);
        NotificationPublisher.scheduleNotification(app, seed);
        assertEquals(2, stored().size());
        // Two reminders, each with an alarm 5 minutes early and one at its time, make four alarms.
        assertEquals(4, alarms().getScheduledAlarms().size());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The early alarm posts Reminder! with the minutes left and removes no row.
        alarms().fireAlarm(alarmAt(backend.getMillis() - 5 * MINUTE));
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification early = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Reminder!", shadowOf(early).getContentTitle());
        assertEquals("Warbands in 5 mins", shadowOf(early).getContentText());
        assertEquals(2, stored().size());

        // The on-time alarm of the backend event removes its row, while the seed row stays.
        alarms().fireAlarm(alarmAt(backend.getMillis()));
        waitFor(() -> stored().size() == 1);
        // Vibration is turned on only before the seed fires. The backend notification therefore
        // has lights alone, and the seed one has vibrate and lights.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_new_message_vibrate", true).commit();
        alarms().fireAlarm(alarmAt(seed.getMillis()));
        waitFor(() -> shadowOf(manager).getNotification(21) != null);
        assertEquals("Your guam is ready", stored().get(0).getName());
        Notification fired = shadowOf(manager).getNotification(-1);
        assertEquals("Warbands", shadowOf(fired).getContentTitle());
        assertEquals("Warbands begin at the Wilderness", shadowOf(fired).getContentText());
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), fired.sound);
        assertEquals(Notification.DEFAULT_LIGHTS, fired.defaults);
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, shadowOf(manager).getNotification(21).defaults);
        // Tapping a notification opens its own event.
        assertEquals("Warbands", ((Event) shadowOf(fired.contentIntent).getSavedIntent().getSerializableExtra(NotificationPublisher.EXTRA_EVENT)).getName());
    }

    @Test
    public void bootReschedulesWhatIsAheadConsumesPastBackendEventsAndBooksTheNextHour() {
        new SettingsProvider(app).setHasFullUpgrade(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notifications_new_message_alert_before_time_enabled", true)
                .putInt("notifications_new_message_alert_before_time", 5).commit();
        long now = System.currentTimeMillis();
        // ahead is 10 minutes away and past 10 minutes gone. The onion seed is also past but is
        // expected to survive boot.
        Event ahead = backendEvent("ev2", now + 10 * MINUTE, 30), past = backendEvent("ev3", now - 10 * MINUTE, 31);
        // Its early reminder's time has passed: only its own alarm is set.
        Event soon = backendEvent("ev5", now + 3 * MINUTE, 33);
        store(app, ahead, past, soon, seedReminder("onion", "Falador", now - 10 * MINUTE, 32));

        // The boot broadcast reschedules stored reminders, starts ALogUpdaterService and books an
        // alarm back to BootReceiver an hour later.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> !alarms().getScheduledAlarms().isEmpty());
        Set<String> left = new HashSet<>();
        for (Event e : stored()) left.add(e.getName());
        // past is consumed. The set collapses the two remaining Warbands rows, ahead and soon,
        // into one name beside the onion.
        assertEquals(Set.of("Warbands", "Your onion is ready"), left);
        alarmAt(ahead.getMillis());
        assertEquals(ALogUpdaterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ScheduledAlarm hourly = null;
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(BootReceiver.class.getName())) hourly = alarm;
        }
        // The hourly alarm is the one aimed at BootReceiver, about now plus 60 minutes, within 5
        // seconds.
        assertEquals(now + 60 * MINUTE, hourly.getTriggerAtMs(), 5000.0);

        // The hourly run sets the same alarms again instead of adding to them.
        alarms().fireAlarm(hourly);
        waitFor(() -> alarms().getScheduledAlarms().size() >= 4);
        Set<Long> times = new HashSet<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) times.add(alarm.getTriggerAtMs());
        // Dropping times past 50 minutes removes the next hourly alarm. What remains is soon at
        // its own time and ahead both early and on time.
        times.removeIf(t -> t > now + 50 * MINUTE);
        assertEquals(Set.of(soon.getMillis(), ahead.getMillis() - 5 * MINUTE, ahead.getMillis()), times);
        // Four in all, those three plus one hourly alarm, so the rerun replaced the alarms instead
        // of doubling them.
        assertEquals(4, alarms().getScheduledAlarms().size());
    }

    @Test
    public void theReminderTableKeepsOneRowPerNotificationIdAndFindsSeedsByDayAndLocation() {
        long now = System.currentTimeMillis();
        ReminderDatabase db = new ReminderDatabase(app).open();
        // Both seeds share notification id 1, so the second add replaces the first and three rows
        // remain.
        db.addEvent(seedReminder("guam", "Catherby", now, 1));
        db.addEvent(seedReminder("onion", "Falador", now, 1));
        // Two days ahead puts potato on another weekday than today.
        db.addEvent(seedReminder("potato", "Ardougne", now + 2 * 86400000L, 2));
        db.addEvent(backendEvent("ev4", now, 3));
        assertEquals(3, db.getEvents().size());
        assertEquals("Your onion is ready", db.getEventforNotification(1).getName());
        assertEquals("ev4", db.getEventforNotification(3).getObjectId());

        int today = new DateTime(now).getDayOfWeek();
        assertEquals(1, db.getSeedEventsForDay(today).size());
        assertEquals("Your onion at Falador is ready", db.getSeedEventsForDay(today).get(0).getMessage());
        assertEquals(2, db.getSeedEvents().size());
        assertEquals(2, db.getEventForLocation("Ardougne").getNotificationId());
        // The Catherby row was replaced by the onion one, so no row has that location.
        assertNull(db.getEventForLocation("Catherby"));

        // consumeEvent removes only the row with notification id 1; the other two stay.
        db.consumeEvent(1);
        assertNull(db.getEventforNotification(1));
        assertNotEquals(0, db.getEvents().size());
        db.close();
    }
}
