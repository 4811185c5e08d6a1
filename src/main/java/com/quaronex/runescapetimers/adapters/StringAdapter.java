package com.quaronex.runescapetimers.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.R;

import java.util.ArrayList;

/**
 * A flat list of strings; position 0 is always drawn as a header and the rest as cards.
 */
public class StringAdapter extends RecyclerView.Adapter<StringAdapter.ViewHolder> {

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;

    private ArrayList<String> mDataset;
    ListClickListener clickListener;


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View v;
        public TextView mTitle;
        ListClickListener clickListener;
        public ViewHolder(View v, ListClickListener clickListener) {
            super(v);
            this.v = v;
            mTitle = (TextView) v.findViewById(R.id.title);
            this.clickListener = clickListener;
            // Only the R.id.clickable child reacts to taps. Both layouts must contain it and
            // R.id.title.
            v.findViewById(R.id.clickable).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects the holder's current place in the
            // list.
            clickListener.onClick(view, getPosition());
        }
    }

    public StringAdapter(ArrayList<String> myDataset, ListClickListener clickListener) {
        this.clickListener = clickListener;
        mDataset = myDataset;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position)?ITEM_VIEW_TYPE_HEADER:ITEM_VIEW_TYPE_ITEM;
    }
    public boolean isHeader(int position) {
        return position == 0;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        int layoutRes = viewType==ITEM_VIEW_TYPE_HEADER? R.layout.header_view_simple : R.layout.card_view_simple;

        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new ViewHolder(v, clickListener);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String item = mDataset.get(position);
        // Only the displayed text is capitalised; the dataset is unchanged. An empty string throws
        // here.
        item = Character.toUpperCase(item.charAt(0)) + item.substring(1);
        holder.mTitle.setText(item);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns the same list passed to the constructor. Changes made through it need
     * notifyDataSetChanged to show.
     */
    public ArrayList<?> getData() {
        return mDataset;
    }
}
