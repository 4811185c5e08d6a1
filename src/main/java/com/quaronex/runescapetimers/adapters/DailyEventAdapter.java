/*
 * Shows harvest events after AllEventAdapter's processing. The list is re-sorted by
 * Event.TimeComparator, and each card's name is reworded by whether the event is still ahead. For
 * past events, the countdown slot shows the location taken from the message.
 */
package com.quaronex.runescapetimers.adapters;

import android.app.Activity;
import android.view.View;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.quaronex.runescapetimers.models.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;

public class DailyEventAdapter extends AllEventAdapter
{
    public DailyEventAdapter(Activity ctx, ParseProxyObject whichDD, ArrayList<Event> myDataset, ListClickListener clickListener)
    {
        super(ctx, whichDD, myDataset, clickListener);
        // Runs after the superclass constructor's weekly sort, so this ordering is the one that
        // stands.
        Collections.sort((ArrayList<Event>) getData(), new Event.TimeComparator());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        Event e = (Event) getData().get(position);
        DateTime now = new DateTime();

        // Compares against the name text that the base bind has just set, so it must run before
        // that text is reworded below. Names are hidden only for events that have an objectId.
        if (e.getName().equalsIgnoreCase(holder.mName.getText().toString()) && e.getObjectId() != null) {
            holder.mName.setVisibility(View.GONE);
        }
        else {
            holder.mName.setVisibility(View.VISIBLE);
        }

        if (now.isBefore(e.getMillis())) {
            // A future event's "is ready" wording becomes "will be ready".
            holder.mName.setText(holder.mName.getText().toString().replace("is ready", "will be ready"));
        }
        else {
            holder.mName.setText(holder.mName.getText().toString() + " for harvest");
            // AllEventAdapter has already made the countdown visible, so for past events it is
            // reused to show the location instead of a time.
            holder.mCountdown.setText(getLocationFromMessage(e.getMessage()));
        }
    }

    private String getLocationFromMessage(String message)
    {
        // The message must contain " at ", or the [1] index throws. For example, "Herbs at
        // Catherby is ready" gives "Located at Catherby".
        return "Located at " + message.split(" at ")[1].replace(" is ready", "");
    }
}
