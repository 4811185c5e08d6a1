/*
 * Binds a list of Event cards for a RecyclerView. Each card shows the event's time in UTC and in
 * the device zone, its name, and either a countdown or a red background once the time has passed.
 * A reminder icon appears when the hosting activity's currentReminders holds a matching event.
 * getTime builds the countdown text and is shared with subclasses. getData exposes the live list,
 * so subclasses that sort it change what is displayed.
 */
package com.quaronex.runescapetimers.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.activities.BaseActivity;
import com.quaronex.runescapetimers.activities.MainActivity;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.quaronex.runescapetimers.models.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public abstract class BaseAdapter extends RecyclerView.Adapter<ViewHolder>
{
    ListClickListener clickListener;
    public ParseProxyObject whichDD;
    private ArrayList<Event> mDataset;
    public Activity ctx;

    /**
     * ctx must be a BaseActivity or a MainActivity, because isReminderActive casts it to one of
     * the two.
     */
    public BaseAdapter(Activity ctx, ParseProxyObject whichDD, ArrayList<Event> myDataset, ListClickListener clickListener)
    {
        this.ctx = ctx;
        this.clickListener = clickListener;
        mDataset = myDataset;
        this.whichDD = whichDD;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view, parent, false);
        return new ViewHolder(v, clickListener);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        DateTime now = new DateTime().withZone(DateTimeZone.forID("UTC"));
        DateTime eventTime = new DateTime(mDataset.get(position).getMillis());

        // "kk" gives hours from 1 to 24, so midnight prints as 24.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("kk:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        SpannableString gameSpan = new SpannableString("Game time: " + simpleDateFormat.format(eventTime.toDate()));
        // 11 is the length of "Game time: ", so only the label is bold. The 12 below does the same
        // for "Local time: ".
        gameSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 11, 0);
        holder.mGameTime.setText(gameSpan);

        // The same formatter is reused with the device zone, so the second line shows the same
        // instant in local time.
        simpleDateFormat.setTimeZone(TimeZone.getDefault());

        SpannableString localSpan = new SpannableString("Local time: " + simpleDateFormat.format(eventTime.toDate()));
        localSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 12, 0);
        holder.mLocalTime.setText(localSpan);
        holder.mName.setText(mDataset.get(position).getName());

        // Past events get a red card with no countdown. Recycled holders need both branches to
        // reset colour and visibility.
        if (now.isAfter(eventTime)) {
            holder.setBackgroundColor(Color.RED);
            holder.mCountdown.setVisibility(View.GONE);
        }
        else {
            holder.setBackgroundColor(Color.WHITE);
            holder.mCountdown.setVisibility(View.VISIBLE);
            holder.mCountdown.setText(getTime(eventTime));
        }

        holder.indicatorIcon.setVisibility(isReminderActive(position) ? View.VISIBLE : View.GONE);
    }

    public boolean isReminderActive(int position)
    {
        // A ctx that is not a BaseActivity is cast to MainActivity; any other activity type throws
        // ClassCastException.
        return ctx instanceof BaseActivity ?
                doesArrayContain(position, ((BaseActivity)ctx).currentReminders) :
                doesArrayContain(position, ((MainActivity)ctx).currentReminders);
    }

    private boolean doesArrayContain(int position, ArrayList<Event> currentReminders)
    {
        boolean contains = false;
        Event event = mDataset.get(position);
        // -1 means the event has no notification id. Its time is then used as the key, so a
        // reminder can match either by notification id or by time, and the messages must also be
        // equal.
        long id = event.getNotificationId();

        if (id == -1) {
            id = event.getMillis();
        }

        for (Event e : currentReminders)
        {
            // If the notification ID matches, or the time matches, ensure the message is the same
            if ((e.getNotificationId() == id || e.getMillis() == id) &&
                e.getMessage().equals(event.getMessage()))
            {
                contains = true;
                break;
            }
        }

        return contains;
    }

    public String getTime(DateTime target)
    {
        // The period runs from now to the target, so a target in the past gives negative fields.
        Period period = new Period(new DateTime(), target);

        // printZeroNever drops zero fields. For example, 2 days, 0 hours and 5 minutes prints as
        // "2 days, 5 minutes, " before the trailing separator is trimmed below.
        PeriodFormatterBuilder builder = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix(" days, ")
                .appendHours()
                .appendSuffix(" hours, ")
                .appendMinutes()
                .appendSuffix(" minutes, ")
                .printZeroNever();

        PeriodFormatter formatter = builder.toFormatter();
        String parsed = formatter.print(period);

        // When the days, hours and minutes fields are all zero, the first formatter prints
        // nothing, so the seconds are shown instead, such as "42 seconds".
        if (parsed.isEmpty()) {
            formatter = new PeriodFormatterBuilder()
                    .appendSeconds()
                    .appendSuffix(" seconds")
                    .toFormatter();

            parsed = formatter.print(period);
        }

        // Each suffix ends in ", ", so the last one is cut off: "3 hours, " becomes "3 hours".
        if (parsed.endsWith(", ")) {
            parsed = parsed.substring(0, parsed.length()-2);
        }

        return parsed;
    }

    @Override
    public int getItemCount()
    {
        return mDataset.size();
    }

    /**
     * Returns the adapter's own list rather than a copy, which is how subclasses sort it in place.
     */
    public ArrayList<?> getData()
    {
        return mDataset;
    }
}
