/*
 * Schedules, shows and clears timer notifications for stored events. scheduleNotification saves an
 * event and arms alarms whose pending intents broadcast back to this receiver, each carrying a
 * notification prebuilt by buildNotification. When an alarm fires, onReceive consumes the event
 * for a main alarm, applies the current sound and vibration settings, and posts the notification.
 * consumeEvent deletes the event from the reminder database and tells listeners, through a local
 * broadcast, that reminders changed.
 */
package com.quaronex.runescapetimers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.quaronex.runescapetimers.activities.MainActivity;
import com.quaronex.runescapetimers.adapters.ReminderDatabase;
import com.quaronex.runescapetimers.models.Event;
import com.t3hh4xx0r.uberverification.library.Verifier;

import java.util.Random;

public class NotificationPublisher extends BroadcastReceiver {

    /**
     * Extra keys shared by the alarm intents sent to this receiver and by the notification's tap
     * intent.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String FORCE_SEED_DELETION = "force_deletion";
    public static String NOTIFICATION = "notification";
    public static String EXTRA_ADDING = "adding";
    public static String EXTRA_EVENT = "message";
    private static final String NOTIFICATION_IS_REMINDER = "is_reminder";

    /**
     * Saves the event and sets an alarm at its time. If reminders are on, it sets a second alarm
     * earlier by the chosen number of minutes, unless that time has passed. If the app is not
     * upgraded and Verifier reports it nuked, only a toast is shown.
     */
    public static void scheduleNotification(Context ctx, Event event) {
        SettingsProvider settingsProvider = new SettingsProvider(ctx);
        if (!settingsProvider.getHasFullUpgrade() && Verifier.getIsAppNuked(ctx)) {
            Toast.makeText(ctx, "This feature is only available once you upgrade.", Toast.LENGTH_LONG).show();
        } else {
            ReminderDatabase reminderDatabase = new ReminderDatabase(ctx).open();
            reminderDatabase.addEvent(event);
            reminderDatabase.close();
            Intent notificationIntent = new Intent(ctx, NotificationPublisher.class);
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, event.getNotificationId());
            notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, buildNotification(ctx, event, false));

            // The event's notification id, cut to an int, is the request code. With
            // FLAG_UPDATE_CURRENT, scheduling the same event again replaces its pending alarm
            // instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, Long.valueOf(event.getNotificationId()).intValue(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int minsBefore = settingsProvider.getTimeBeforeEvent();

            long now = System.currentTimeMillis();
            // A time already past fires right away.
            long futureInMillis = event.getMillis();
            // With 10 minutes chosen, an event at 1,000,000,000 ms gets its reminder at
            // 1,000,000,000 - 600,000 = 999,400,000 ms.
            long futureInMillisForReminder = futureInMillis - (minsBefore * 60000);
            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
            // An early reminder whose time has already passed is not set.
            if (settingsProvider.getHasReminders() && futureInMillisForReminder > now) {
                // A multiplier drawn from the event's id gives the reminder an id and request code
                // different from the main alarm, so neither replaces the other, and the same each
                // time the event is scheduled, so scheduling it again replaces the reminder.
                int rand = new Random(event.getNotificationId()).nextInt();
                Intent reminderNotificationIntent = new Intent(ctx, NotificationPublisher.class);
                // The reminder's id is the event id times that multiplier, and onReceive posts the
                // notification under this id.
                reminderNotificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, rand * event.getNotificationId());
                reminderNotificationIntent.putExtra(NotificationPublisher.NOTIFICATION_IS_REMINDER, true);
                reminderNotificationIntent.putExtra(NotificationPublisher.NOTIFICATION, buildNotification(ctx, event, true));
                PendingIntent reminderPendingIntent = PendingIntent.getBroadcast(ctx, Long.valueOf(event.getNotificationId() * rand).intValue(), reminderNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillisForReminder, reminderPendingIntent);
            }
            // Listeners are told after the alarms are set, and only when scheduling went ahead.
            new BroadcastNotifier(ctx).broadcastIntentWithState(BroadcastNotifier.STATE_ACTION_REMINDERS_UPDATED);
        }

    }

    /**
     * Builds the notification an alarm will show. A main alarm uses the event's name and message;
     * a reminder is titled "Reminder!" with text like "Herb run in 10 mins". Tapping it opens
     * MainActivity with the event as an extra.
     */
    public static Notification buildNotification(Context ctx, Event event, boolean isReminder) {
        Notification.Builder builder = new Notification.Builder(ctx);
        if (!isReminder) {
            builder.setContentTitle(event.getName())
                .setContentText(event.getMessage());
        } else {
            builder.setContentTitle("Reminder!")
                .setContentText(event.getName() + " in " + new SettingsProvider(ctx).getTimeBeforeEvent() + " mins");
        }
        builder.setSmallIcon(R.mipmap.ic_launcher);

        Intent notificationIntent = new Intent(ctx, MainActivity.class);

        notificationIntent.putExtra(EXTRA_EVENT, event);

        // The request code is the event's notification id, so each event's notification keeps its
        // own event.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, Long.valueOf(event.getNotificationId()).intValue(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        Notification notification;
        // Notification.Builder.build() exists from Jelly Bean on; older versions get the
        // notification from getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = getNotificationPostJB(builder);
        } else {
            notification = getNotificationPreJB(builder);
        }
        return notification;
    }

    private static Notification getNotificationPreJB(Notification.Builder builder) {
        return builder.getNotification();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Notification getNotificationPostJB(Notification.Builder builder) {
        return builder.build();
    }

    /**
     * Shows the notification an alarm carries. For a main alarm it first loads the event by id and
     * consumes it; a reminder is only shown. Sound and vibration come from the settings at the
     * moment it fires, not from when it was scheduled. A missing id reads as 0.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(NOTIFICATION_ID, 0);
        boolean isReminder = intent.getBooleanExtra(NOTIFICATION_IS_REMINDER, false);
        // This flag is false when the intent lacks the extra, so deletion then depends on the
        // event having an object id.
        boolean forceDeleteSeed = intent.getBooleanExtra(FORCE_SEED_DELETION, false);
        if (!isReminder) {
            ReminderDatabase rdb = new ReminderDatabase(context).open();

            Event e = rdb.getEventforNotification(id);
            rdb.close();
            consumeEvent(context, e, forceDeleteSeed);
        }

        SettingsProvider sp = new SettingsProvider(context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        Uri toneUri = sp.getRingtoneUri();
        boolean shouldVibe = sp.getShouldVibrate();

        notification.sound = toneUri;
        if (shouldVibe) {
            // Vibration is added to the lights only when the user wants it; lights are set in both
            // cases.
            notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        } else {
            notification.defaults = Notification.DEFAULT_LIGHTS;
        }
        // The long id is cut to an int, and a later notification with the same int replaces this
        // one.
        int nId = Long.valueOf(id).intValue();
        notificationManager.notify(nId, notification);
    }

    /**
     * Removes the event from the reminder database and broadcasts the change, but only when
     * deletion is forced or the event has an object id; otherwise it does nothing. The event must
     * not be null, since its fields are read in either case.
     */
    public static void consumeEvent(Context context, Event event, boolean forceSeedReminderDeletion) {
        if (forceSeedReminderDeletion || event.getObjectId() != null) {
            ReminderDatabase rdb = new ReminderDatabase(context).open();
            rdb.consumeEvent(event.getNotificationId());
            rdb.close();
            new BroadcastNotifier(context).broadcastIntentWithState(BroadcastNotifier.STATE_ACTION_REMINDERS_UPDATED);
        }
    }
}
