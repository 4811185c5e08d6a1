/*
 * Backs a RecyclerView with a list of events taken from AdventuresDatabase in the constructor.
 * Each row inflates the simple card layout and shows an event's name as its title and its message
 * beneath it.
 */
package com.quaronex.runescapetimers.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.models.Event;

import java.util.ArrayList;

/**
 * One row per item stored in AdventuresDatabase, with its title and message. The log is read
 * once, when the adapter is built.
 */
public class AdventurersLogAdapter extends RecyclerView.Adapter<AdventurersLogAdapter.ViewHolder> {
    private ArrayList<Event> mDataset;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mWhat;

        public ViewHolder(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.title);
            mWhat = (TextView) v.findViewById(R.id.what);
        }
    }

    public AdventurersLogAdapter(Context context) {
        // Opening, reading and closing all happen here, so the adapter holds no database handle
        // afterwards. Only the returned list is kept.
        AdventuresDatabase adb = new AdventuresDatabase(context).open();
        mDataset = adb.getEvents();
        adb.close();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_simple, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position indexes the list in the order the database returned it; nothing here sorts
        // or filters it.
        Event e = mDataset.get(position);
        holder.mTitle.setText(e.getName());
        holder.mWhat.setText(e.getMessage());
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
