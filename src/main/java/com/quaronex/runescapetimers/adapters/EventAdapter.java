/*
 * Uses BaseAdapter unchanged with no whichDD, showing events in the order the list was given.
 */
package com.quaronex.runescapetimers.adapters;

import android.app.Activity;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.models.Event;

import java.util.ArrayList;

public class EventAdapter extends BaseAdapter
{
    public EventAdapter(Activity ctx, ArrayList<Event> myDataset, ListClickListener clickListener)
    {
        super(ctx, null, myDataset, clickListener);
    }

}
