/*
 * Lists events that start within the next 24 hours, soonest first, with pull-to-refresh. On
 * creation, and on each resume after the host activity updates reminders, it loads all upcoming
 * events through ParseApi. It drops events that have already started or are a day or more away,
 * sorts the rest by time and rebuilds the adapter. A load started within 500 ms of the previous
 * one is skipped. A swipe forces a refetch of all seven weekdays and of this list. Tapping an
 * event opens the weekly schedule with its distraction, or with the event alone when it has none.
 */
package com.quaronex.runescapetimers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.ParseApi;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.activities.WeeklyScheduleActivity;
import com.quaronex.runescapetimers.adapters.EventAdapter;
import com.quaronex.runescapetimers.models.Distraction;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UpcomingEventsFragment extends BaseFragment implements ListClickListener, SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout swipeLayout;
    View root;
    ArrayList<Event> myDataset;
    private RecyclerView mRecyclerView;
    private EventAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Time in ms when generateList last started a load. -1 means none yet, so the first call
     * always loads.
     */
    private long updatedAt = -1;

    @Override
    public void onResume() {
        super.onResume();

        // Both onCreateView and this callback load the list, so the 500 ms check in generateList
        // can skip whichever call comes second.
        updateReminders(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                generateList(false);
                return false;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.upcoming_events_fragment, null);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.color_primary, R.color.color_accent_light);

        generateList(false);

        return super.onCreateView(root);
    }

    private void generateList(boolean force) {
        // Example: a call 300 ms after the last load is skipped, and one 600 ms after it proceeds.
        // The force flag does not bypass this check.
        if (updatedAt == -1 || System.currentTimeMillis() - updatedAt > 500) {
            updatedAt = System.currentTimeMillis();

            ParseApi api = new ParseApi(getActivity());
            api.getAllUpcomingEvents(force, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Comparisons use epoch millis, so the UTC zone does not change which events
                    // pass the filter.
                    DateTime now = new DateTime().withZone(DateTimeZone.forID("UTC"));
                    // Both spinners stop before the error check, so a failed fetch still ends
                    // them.
                    loadingView.setLoading(false);
                    swipeLayout.setRefreshing(false);

                    if (!message.getData().containsKey("error")) {
                        myDataset = (ArrayList<Event>) message.getData().get("data");

                        ArrayList<Event> results = new ArrayList<>();

                        for (Event e : myDataset) {
                            // Keeps events that are strictly in the future and less than 86400000
                            // ms (24 hours) away. Example: an event 23 h ahead stays, while one 25
                            // h ahead or one a minute past is dropped.
                            if (now.isBefore(e.getMillis())) {
                                long millis = e.getMillis() - now.getMillis();
                                if (millis < 86400000) {
                                    results.add(e);
                                }
                            }
                        }

                        myDataset = results;

                        // The filtered list replaces myDataset and is sorted by
                        // Event.TimeComparator before it reaches the adapter.
                        Collections.sort(myDataset, new Event.TimeComparator());
                        mAdapter = new EventAdapter(getActivity(), myDataset, UpcomingEventsFragment.this);
                        mRecyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                    return false;
                }
            });
        } else {
            // A dropped request ends a swipe's refresh too.
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v, int position) {
        // Reads the tapped item from the adapter's data.
        final Event item = (Event) mAdapter.getData().get(position);
        item.getDistraction(new FindCallback<Distraction>() {
            @Override
            public void done(List<Distraction> list, ParseException e) {
                if (e == null) {
                    ParseProxyObject typeObject = new ParseProxyObject(list.get(0));
                    Intent i = new Intent(getActivity(), WeeklyScheduleActivity.class);
                    i.putExtra("type", typeObject);

                    ParseProxyObject nextObject = new ParseProxyObject(item);
                    i.putExtra("next", nextObject);
                    startActivity(i);
                } else if (e.getCause() != null && e.getCause().getMessage().equals(Event.NO_DISTRACTION_FOUND)) {
                    Intent i = new Intent(getActivity(), WeeklyScheduleActivity.class);
                    ParseProxyObject nextObject = new ParseProxyObject(item);
                    i.putExtra("next", nextObject);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefresh() {
        ParseApi api = new ParseApi(getActivity());

        // Seven forced per-day fetches for days 1 (Monday) through 7 (Sunday), with no callback;
        // they refresh the cache that the daily pages read.
        for (int i = 1; i <= 7; i++) {
            api.getForDayOfWeek(true, i, null);
        }

        // Forced, but still subject to the 500 ms throttle in generateList, which then ends the
        // refresh.
        generateList(true);
    }
}
