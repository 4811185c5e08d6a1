/*
 * Orders and shows events that repeat weekly, so any event whose time has passed is treated as
 * next week's occurrence. sort() runs once in each constructor and reorders the shared list from
 * getData() in place. onBindViewHolder lets BaseAdapter bind first, then undoes its red "past"
 * styling and counts down to the following week instead.
 */
package com.quaronex.runescapetimers.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.quaronex.runescapetimers.models.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AllEventAdapter extends BaseAdapter
{
    public AllEventAdapter(Activity ctx, ArrayList<Event> myDataset, ListClickListener clickListener)
    {
        super(ctx, null, myDataset, clickListener);
        sort();
    }

    public AllEventAdapter(Activity ctx, ParseProxyObject whichDD, ArrayList<Event> myDataset, ListClickListener clickListener)
    {
        super(ctx, whichDD, myDataset, clickListener);
        sort();
    }

    private void sort()
    {
        // isAfter compares instants, so the UTC zone here does not change which events count as
        // past.
        final DateTime now = new DateTime().withZone(DateTimeZone.forID("UTC"));

        Collections.sort(getData(), new Comparator() {
            @Override
            public int compare(Object p1, Object p2) {
                Event e1 = (Event) p1;
                Event e2 = (Event) p2;

                // The key is a double so that a week can be added. 604800000 ms is 7 × 24 × 3600 ×
                // 1000. For example, with now = 1000, an event at 500 becomes 604800500, and an
                // event at 2000 stays 2000 and sorts ahead of it.
                double t1 = e1.getMillis();
                double t2 = e2.getMillis();

                DateTime et1 = new DateTime(e1.getMillis());
                DateTime et2 = new DateTime(e2.getMillis());

                if (now.isAfter(et1)) {
                    t1 += 604800000; // add a week
                }
                if (now.isAfter(et2)) {
                    t2 += 604800000; // add a week
                }

                return t1 == t2 ? 0 : t1 > t2 ? 1 : -1;
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);

        DateTime now = new DateTime().withZone(DateTimeZone.forID("UTC"));
        DateTime eventTime = new DateTime(((Event) getData().get(position)).getMillis());

        // BaseAdapter turns past cards red and hides the countdown; both are reversed here,
        // because a past event is simply waiting for next week.
        holder.setBackgroundColor(Color.WHITE);
        holder.mCountdown.setVisibility(View.VISIBLE);

        // Future events keep the countdown text BaseAdapter already set; only past ones need the
        // one-week shift.
        if (now.isAfter(eventTime)) {
            holder.mCountdown.setText(getTime(eventTime.plusWeeks(1)));
        }
    }
}
