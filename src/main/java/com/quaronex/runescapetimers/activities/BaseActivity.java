/*
 * Base for the app's screens. It tints the status bar on Lollipop and later, loads the stored
 * reminders into currentReminders, and offers an undoable snack bar for reminder changes.
 * showSnackBar packs the event and whether it was being added into a Bundle token. When Undo is
 * tapped, onMessageClick reads that token back and reverses the action through
 * NotificationPublisher. onUpdateCurrentReminders reloads the list from ReminderDatabase before
 * calling its callback, so callers continue with fresh data.
 */
package com.quaronex.runescapetimers.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.quaronex.runescapetimers.NotificationPublisher;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.adapters.ReminderDatabase;
import com.quaronex.runescapetimers.fragments.BaseFragment;
import com.quaronex.runescapetimers.models.Event;
import com.github.mrengineer13.snackbar.SnackBar;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public abstract class BaseActivity extends FragmentActivity implements SnackBar.OnMessageClickListener, BaseFragment.UpdateCurrentRemindersListener {
    /**
     * Replaced with a new list on each reload rather than edited in place; subclasses search it to
     * find existing reminders.
     */
    public ArrayList<Event> currentReminders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int primaryColor = getResources().getColor(R.color.color_primary);
            // Darkening twice scales brightness by 0.8 × 0.8 = 0.64, so a primary colour at full
            // brightness gives a status bar at 64%.
            getWindow().setStatusBarColor(darkenColor(darkenColor(primaryColor)));
        }

        //Set up the reminders list for usage in Fragments
        ReminderDatabase rdb = new ReminderDatabase(BaseActivity.this).open();
        currentReminders = rdb.getEvents();
        rdb.close();
    }

    /**
     * Keeps hue and saturation and multiplies only the HSV value by 0.8; for example, value 0.5
     * becomes 0.4.
     */
    protected int darkenColor(int color){
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    public void showSnackBar(Event e, boolean adding) {
        String message;
        if(adding) {
            // Shows the time left from now until the event fires, not the clock time.
            message = "Reminder set for " + getPeriodString(new DateTime(e.getMillis()));
        } else {
            message = "Removing reminder";
        }
        // The token carries both the event and the direction of the change, so the undo handler
        // knows what to reverse.
        Bundle token = new Bundle();
        token.putSerializable(NotificationPublisher.EXTRA_EVENT, e);
        token.putBoolean(NotificationPublisher.EXTRA_ADDING, adding);

        new SnackBar.Builder(BaseActivity.this)
                .withOnClickListener(BaseActivity.this)
                .withMessage(message)
                .withActionMessage("Undo")
                .withTextColorId(R.color.color_accent)
                .withBackgroundColorId(R.color.color_primary)
                .withDuration((short)3500)
                .withToken(token)
                .show();
    }

    /**
     * Formats the time from now until target as days, hours and minutes, each field followed by
     * its suffix. For example, 2 hours 5 minutes prints as "2 hours, 5 minutes, ", which is then
     * trimmed to "2 hours, 5 minutes". Seconds are not shown.
     */
    private String getPeriodString(DateTime target) {
        Period period = new Period(new DateTime(), target);
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix(" days, ")
                .appendHours()
                .appendSuffix(" hours, ")
                .appendMinutes()
                .appendSuffix(" minutes, ")
                .printZeroNever()
                .toFormatter();
        String parsed = formatter.print(period);
        // Every suffix ends with ", ", so the last printed field leaves a trailing separator that
        // is cut here.
        if(parsed.endsWith(", ")) {
            parsed = parsed.substring(0, parsed.length() - 2);
        }
        return parsed;
    }

    @Override
    public void onMessageClick(Parcelable token) {
        //If adding.. cancel, Else add
        Bundle tok = (Bundle)token;
        // The token is expected to be the Bundle built in showSnackBar.
        Event e = (Event) tok.getSerializable(NotificationPublisher.EXTRA_EVENT);
        boolean isAdding = tok.getBoolean(NotificationPublisher.EXTRA_ADDING, false);

        // Undo of an add cancels the event; undo of a removal schedules it again.
        if (isAdding) {
            NotificationPublisher.consumeEvent(BaseActivity.this, e, true);
        } else {
            NotificationPublisher.scheduleNotification(BaseActivity.this, e);
        }
    }

    @Override
    public void onUpdateCurrentReminders(Handler.Callback callback) {
        ReminderDatabase rdb = new ReminderDatabase(BaseActivity.this).open();
        currentReminders = rdb.getEvents();
        rdb.close();
        // The callback runs only after currentReminders has been replaced. It gets an empty
        // Message, and its return value is ignored.
        callback.handleMessage(new Message());
    }
}
