/*
 * Shows plot groups through MapAdapter's base ViewHolder, using the simple card and header
 * layouts. Binding shows each row's name with its first letter capitalised. For rows under the
 * "Active Plots" key, it looks up the reminder event stored for that location, then asks ParseApi
 * for the matching seed and shows "Currently: <seed>" when the lookup returns one. Rows in every
 * other group hide that line.
 */
package com.quaronex.runescapetimers.adapters;

import android.view.View;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.ParseApi;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.Seed;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlotAdapter extends MapAdapter<MapAdapter.ViewHolder>
{
    public PlotAdapter(HashMap<String, ArrayList<?>> myDataset, ListClickListener clickListener)
    {
        super(MapAdapter.ViewHolder.class,
              myDataset,
              clickListener,
              R.layout.card_view_simple,
              R.layout.header_view_simple);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        String item = getFlattenedData().get(position);
        // An empty name would make charAt throw.
        item = Character.toUpperCase(item.charAt(0)) + item.substring(1);

        holder.mTitle.setText(item);

        if (!isHeader(position)) {
            // Check if this is part of an active plot or not
            if (getTypeForPosition(position).equals("Active Plots")) {
                holder.mWhat.setVisibility(View.VISIBLE);
                // A reminder database is opened on each bind and closed once the synchronous
                // lookup is done. The seed query reports back later through its callback.
                ReminderDatabase rdb = new ReminderDatabase(holder.mTitle.getContext()).open();
                // The location key is the raw name from the map, not the capitalised display text.
                Event e = rdb.getEventForLocation(getFlattenedData().get(position));

                (new ParseApi(holder.mTitle.getContext())).getSeedForEvent(e, new FindCallback<Seed>() {
                    @Override
                    public void done(List<Seed> list, ParseException e)
                    {
                        // Without a matching seed the current one is not named.
                        if (e == null && !list.isEmpty()) holder.mWhat.setText("Currently: " + list.get(0).getName());
                    }
                });

                rdb.close();
            }
            else {
                // Holders are recycled between groups, so mWhat must be hidden explicitly here.
                holder.mWhat.setVisibility(View.GONE);
            }
        }
    }
}
