/*
 * Holds the views of one list card, each looked up once when the holder is built. Taps on the
 * clickable area are forwarded to a ListClickListener with the row's adapter position.
 */
package com.quaronex.runescapetimers.models;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.R;

public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView mName;
    public TextView mGameTime;
    public TextView mLocalTime;
    public TextView mCountdown;
    public ImageView indicatorIcon;
    View view;
    ListClickListener clickListener;

    /**
     * Looks up the card view again on every call.
     */
    public void setBackgroundColor(int color) {
        CardView v = (CardView) view.findViewById(R.id.card_view);
        v.setCardBackgroundColor(color);
    }

    public ViewHolder(View v, ListClickListener listener) {
        super(v);
        view = v;
        mName = (TextView) v.findViewById(R.id.name);
        mGameTime = (TextView) v.findViewById(R.id.gameTime);
        mLocalTime = (TextView) v.findViewById(R.id.localTime);
        mCountdown = (TextView) v.findViewById(R.id.countdown);
        indicatorIcon = (ImageView) v.findViewById(R.id.scheduled_icon);

        clickListener = listener;

        // Only the view with id clickable reacts, not the whole card.
        v.findViewById(R.id.clickable).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The position is read at click time, so it reflects the row's current place in the
        // adapter.
        clickListener.onClick(view, getPosition());
    }
}
