/*
 * Re-arms the stored reminders and refreshes the adventurer's log. It then sets an alarm that
 * sends this same receiver a broadcast an hour later, so both steps repeat hourly for as long as
 * each run sets the next alarm.
 */
package com.quaronex.runescapetimers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaronex.runescapetimers.adapters.ReminderDatabase;
import com.quaronex.runescapetimers.models.Event;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class BootReceiver extends BroadcastReceiver {

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        setupFutureEvents();
        updateALog();
    }

    private void updateALog() {
        context.startService(new Intent(context, ALogUpdaterService.class));
        Intent i = new Intent(context, BootReceiver.class);
        // The request code comes from the current time cut to an int, so each run gets its own
        // pending intent.
        PendingIntent pi = PendingIntent.getBroadcast(context, Long.valueOf(System.currentTimeMillis()).intValue(), i, PendingIntent.FLAG_UPDATE_CURRENT);
        long millis = new DateTime().plusHours(1).getMillis();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, millis, pi);
    }

    private void setupFutureEvents() {
        final ReminderDatabase reminderDatabase = new ReminderDatabase(context)
            .open();
        ArrayList<Event> events = reminderDatabase.getEvents();
        DateTime now = new DateTime();
        for (Event e : events) {
            // Events whose time has passed are consumed without forcing deletion; later ones get
            // their alarms set again.
            if (now.isAfter(new DateTime(e.getMillis()))) {
                NotificationPublisher.consumeEvent(context, e, false);
            } else {
                NotificationPublisher.scheduleNotification(context, e);
            }
        }

        reminderDatabase.close();
    }
}
