/*
 * Shows one weekday's events and lets the user toggle reminders on them. newInstance stores the
 * day and an optional distraction proxy in the arguments. onCreateView reads them, labels the day,
 * registers for local data-updated broadcasts and loads the list. With no distraction, or one with
 * an empty objectId, the list comes from the local reminder database; otherwise it is fetched
 * through ParseApi and filtered to events whose name matches the distraction's name. Taps schedule
 * or cancel a notification, then ask the host activity to update reminders and reload the list.
 */
package com.quaronex.runescapetimers.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaronex.runescapetimers.BroadcastNotifier;
import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.NotificationPublisher;
import com.quaronex.runescapetimers.ParseApi;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.adapters.BaseAdapter;
import com.quaronex.runescapetimers.adapters.DailyEventAdapter;
import com.quaronex.runescapetimers.adapters.ReminderDatabase;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.github.mrengineer13.snackbar.SnackBar;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class DailyEventFragment extends BaseFragment implements ListClickListener {
    /**
     * Uses Joda day numbering, 1 for Monday through 7 for Sunday; newInstance sets it from
     * position plus one.
     */
    int dayOfWeek;
    /**
     * A null value or an empty objectId selects the local seed events instead of the remote,
     * name-filtered ones.
     */
    ParseProxyObject dd;
    ViewGroup rootView;

    ArrayList<Event> myDataset;
    private RecyclerView mRecyclerView;
    private BaseAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Broadcast receiver for data updated.
     */
    BroadcastReceiver dataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each data-updated broadcast rebuilds the list and its adapter from scratch.
            generateEventList(context);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.daily_event_fragment, container, false);
        dayOfWeek = getArguments().getInt("day");
        dd = (ParseProxyObject) getArguments().getSerializable("type");

        TextView day = (TextView) rootView.findViewById(R.id.day);
        // Example: dayOfWeek 3 labels the page with Wednesday of the current week, as text in the
        // default locale.
        day.setText(new LocalDate().withDayOfWeek(dayOfWeek).dayOfWeek().getAsText());

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        IntentFilter statusIntentFilter = new IntentFilter(
                BroadcastNotifier.BROADCAST_ACTION);
        statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // the view.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(dataUpdatedReceiver,
                        statusIntentFilter);

        // On the local path the adapter is set synchronously, before the wrapper is returned.
        generateEventList(rootView.getContext());
        return super.onCreateView(rootView);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataUpdatedReceiver);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Local data needs no network wait, so the indicator is turned off here. onViewCreated
        // runs after onCreateView has returned, and by then loadingView is set.
        if (dd == null || dd.getString("objectId").isEmpty()) {
            loadingView.setLoading(false);
        }
    }

    private void generateEventList(final Context ctx) {
        if (dd == null || dd.getString("objectId").isEmpty()) {
            // The database is opened and closed around this one query, and the returned list is
            // kept as myDataset.
            ReminderDatabase rdb = new ReminderDatabase(ctx).open();
            myDataset = rdb.getSeedEventsForDay(dayOfWeek);
            rdb.close();
            mAdapter = new DailyEventAdapter(getActivity(), dd, myDataset, this);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            ParseApi api = new ParseApi(rootView.getContext());
            api.getForDayOfWeek(dayOfWeek, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // The indicator turns off even on error, and any earlier adapter stays in
                    // place.
                    loadingView.setLoading(false);

                    if (!message.getData().containsKey("error")) {
                        // Mismatches are collected first and removed after the loop, because
                        // removing inside the for-each would throw
                        // ConcurrentModificationException. Example: if dd is named X and the
                        // fetched events are X, Y, X, both X entries remain.
                        ArrayList<Event> toRemove = new ArrayList<>();
                        myDataset = (ArrayList<Event>) message.getData().get("data");
                        for (Event e : myDataset) {
                            if (!e.getName().equals(dd.getString("name"))) {
                                toRemove.add(e);
                            }
                        }
                        myDataset.removeAll(toRemove);
                        mAdapter = new DailyEventAdapter(getActivity(), dd, myDataset, DailyEventFragment.this);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Fragments need an empty public constructor so the framework can recreate them; all state
     * comes from the arguments.
     */
    public DailyEventFragment() {
    }

    public static Fragment newInstance(int position, ParseProxyObject dd) {
        Bundle b = new Bundle();
        // Position 0 becomes day 1, which is Monday in Joda numbering.
        b.putInt("day", position + 1);
        b.putSerializable("type", dd);
        DailyEventFragment f = new DailyEventFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onClick(final View v, final int pos) {
        // Indexes myDataset, the same list the current adapter was built from.
        final Event e = myDataset.get(pos);

        final DateTime now = new DateTime();

        // An event with an objectId toggles its reminder. An event without one is only consumed,
        // and only once its time has passed. A future event without an objectId does nothing.
        if (e.getObjectId() != null) {
            if (mAdapter.isReminderActive(pos)) {
                NotificationPublisher.consumeEvent(getActivity(), e, true);
                showSnackBar(null);
            } else {
                NotificationPublisher.scheduleNotification(getActivity(), e);
                showSnackBar(e);
            }

            // After the host activity updates reminders, the list is reloaded so the adapter shows
            // the new reminder state.
            updateReminders(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    generateEventList(v.getContext());
                    return false;
                }
            });
        } else if (now.isAfter(e.getMillis())) {
            NotificationPublisher.consumeEvent(getActivity(), e, true);
            updateReminders(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    generateEventList(v.getContext());
                    return false;
                }
            });
        }
    }

    /**
     * A null event produces the removal message; otherwise the message names the event.
     */
    public void showSnackBar(Event e) {
        String message;

        if (e == null) {
            message = "Reminder removed";
        } else {
            message = "Reminder set for " + e.getName();
        }

        // Anchored to rootView and styled with the app's primary and accent colors.
        new SnackBar.Builder(getActivity().getApplicationContext(), rootView)
                .withMessage(message)
                .withTextColorId(R.color.color_accent)
                .withBackgroundColorId(R.color.color_primary)
                .withDuration((short) 3500)
                .show();
    }
}
