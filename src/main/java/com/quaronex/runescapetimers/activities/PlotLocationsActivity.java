/*
 * Lists the farming plot locations for one seed in a two-column grid, split into "Inactive Plots"
 * and "Active Plots"; tapping a location starts or cancels a growth reminder for it. The seed
 * named in the "seed" extra is fetched first. continueOnCreate then sets the title and calls
 * generateEventList, which reloads currentReminders and queries the locations, by seed type or,
 * for type "special", by seed name. handlePlotLocations sorts each location into a section, and
 * once checkIsFinished sees every location placed, handleGenerated installs a PlotAdapter. Taps
 * and BroadcastNotifier broadcasts both rerun generateEventList.
 */
package com.quaronex.runescapetimers.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quaronex.runescapetimers.BroadcastNotifier;
import com.quaronex.runescapetimers.CustomLoadingView;
import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.MarginDecoration;
import com.quaronex.runescapetimers.NotificationPublisher;
import com.quaronex.runescapetimers.ParseApi;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.adapters.MapAdapter;
import com.quaronex.runescapetimers.adapters.PlotAdapter;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.quaronex.runescapetimers.models.PlotLocations;
import com.quaronex.runescapetimers.models.Seed;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class PlotLocationsActivity extends BaseActivity implements ListClickListener {
    private RecyclerView mRecyclerView;
    private MapAdapter mAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Maps each section title to its locations, as handed to PlotAdapter.
     */
    HashMap<String, ArrayList<?>> myDataset;

    /**
     * Null until the seed query started in onCreate returns a result.
     */
    Seed interestingSeed;
    CustomLoadingView loadingView;
    /**
     * Time in milliseconds of the last accepted refresh; -1 means no refresh has run yet.
     */
    private long updatedAt = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_plot_locations);

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // Two columns; header rows are later set to span both through the lookup installed in
        // handleGenerated.
        mLayoutManager = new GridLayoutManager(this, 2);

        mRecyclerView.addItemDecoration(new MarginDecoration());
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(mLayoutManager);
        loadingView = (CustomLoadingView)findViewById(R.id.loading);

        // The rest of the setup waits in continueOnCreate for this query, and the first returned
        // seed is used. Without one the screen stays loading.
        new ParseApi(PlotLocationsActivity.this).getSeed(((ParseProxyObject)getIntent().getSerializableExtra("seed")).getString("name"), new FindCallback<Seed>() {
            @Override
            public void done(List<Seed> list, ParseException e) {
                if (e != null || list.isEmpty()) return;
                interestingSeed = list.get(0);
                continueOnCreate();
            }
        });

        // Registered at once, whether or not the seed query has answered yet.
        IntentFilter statusIntentFilter = new IntentFilter(BroadcastNotifier.BROADCAST_ACTION);
        statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(PlotLocationsActivity.this).registerReceiver(dataUpdatedReceiver, statusIntentFilter);
    }

    private void continueOnCreate() {
        // Upper-cases the first letter of the type and joins it to the name; for example, type
        // "herb" and name "Guam" give "Herb/Guam". The type must be non-empty.
        setTitle(Character.toUpperCase(interestingSeed.getType().charAt(0)) + interestingSeed.getType().substring(1) + "/" + interestingSeed.getName());
        generateEventList();
    }

    private void generateEventList() {
        // Skip refreshes requested within 500 ms of the previous one
        if(updatedAt == -1 || System.currentTimeMillis() - updatedAt > 500) {
            // Each accepted call stamps the time. If one is accepted at 1000 ms, a call at 1300 ms
            // is skipped (300 ≤ 500) and a call at 1600 ms runs.
            updatedAt = System.currentTimeMillis();
            // Reminders are reloaded first so that the active/inactive split below uses the latest
            // stored events.
            onUpdateCurrentReminders(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    final ParseApi api = new ParseApi(PlotLocationsActivity.this);
                    // Fresh result and section lists for each refresh; all async callbacks of this
                    // run fill the same instances.
                    final HashMap<String, ArrayList<?>> res = new HashMap<>();
                    final ArrayList<PlotLocations> unstarted = new ArrayList<>();
                    final ArrayList<PlotLocations> started = new ArrayList<>();
                    // Ordinary seeds share the locations of their type; "special" seeds look up
                    // locations by their own name.
                    if (!interestingSeed.getType().equals("special")) {
                        api.getLocationsWithType(interestingSeed.getType(), new FindCallback<PlotLocations>() {
                            @Override
                            public void done(List<PlotLocations> list, ParseException e) {
                                //Convert list to an array list.
                                if (e == null) handlePlotLocations(api, started, unstarted, new ArrayList<>(list), res);
                            }
                        });
                    } else {
                        api.getLocationsForSeed(interestingSeed.getName(), new FindCallback<PlotLocations>() {
                            @Override
                            public void done(List<PlotLocations> list, ParseException e) {
                                //Convert list to an array list.
                                if (e == null) handlePlotLocations(api, started, unstarted, new ArrayList<>(list), res);
                            }
                        });
                    }

                    // The return value is discarded by onUpdateCurrentReminders.
                    return false;
                }
            });
        }
    }

    /**
     * Each location lands in exactly one of started or unstarted. Because getSeedForEvent answers
     * asynchronously, checkIsFinished runs after every placement and builds only once all are
     * placed, or at once when there are none.
     */
    private void handlePlotLocations(final ParseApi api, final ArrayList<PlotLocations> started, final ArrayList<PlotLocations> unstarted, final ArrayList<PlotLocations> plotLocations, final HashMap<String, ArrayList<?>> res) {
        // With no locations, 0 + 0 == 0 passes the check, so an empty grid is still built and
        // loading ends.
        if (plotLocations.isEmpty()) checkIsFinished(started, unstarted, plotLocations, res);
        for(final PlotLocations loc : plotLocations) {
            // Matches any reminder whose text mentions this location
            int locIndex = currentReminders.indexOf(new Object() {
                // ArrayList.indexOf calls probe.equals(element) for each element in order, so this
                // test runs on each Event's toString text and the first match wins.
                public boolean equals(Object obj) {
                    return obj.toString().contains(" at " + loc.getName() + " is ready");
                }
            });
            // With no matching reminder, the location is inactive without any further query.
            if (locIndex == -1) {
                unstarted.add(loc);
                // Only the size of the copy is read, as the target count for completion.
                checkIsFinished(started, unstarted, new ArrayList<>(plotLocations), res);
            } else {
                // Which seed the reminder belongs to is looked up asynchronously, so the lists
                // fill in the order replies arrive.
                api.getSeedForEvent(currentReminders.get(locIndex), new FindCallback<Seed>() {
                    @Override
                    public void done(List<Seed> list, ParseException e) {
                        // A reminder at this location for a seed of another type, or for a seed
                        // that can't be found, counts as inactive for this seed.
                        if (e != null || list.isEmpty() || !list.get(0).getType().equals(interestingSeed.getType())) {
                            unstarted.add(loc);
                        } else {
                            started.add(loc);
                        }
                        checkIsFinished(started, unstarted, new ArrayList<>(plotLocations), res);
                    }
                });
            }
        }
    }

    private void checkIsFinished(ArrayList<PlotLocations> started, ArrayList<PlotLocations> unstarted, ArrayList<PlotLocations> plotLocations, HashMap<String, ArrayList<?>> res) {
        // With 4 locations, 3 placed is not enough; the fourth placement makes, say, 2 + 2 == 4
        // and the grid is built. Empty sections are left out, so the map holds zero, one or two
        // keys.
        if(started.size() + unstarted.size() == plotLocations.size()) {
            if (!unstarted.isEmpty()) {
                res.put("Inactive Plots", unstarted);
            }
            if (!started.isEmpty()) {
                res.put("Active Plots", started);
            }

            handleGenerated(res);
        }
    }

    /**
     * Each refresh replaces the adapter and span lookup rather than updating the old ones.
     */
    private void handleGenerated(HashMap<String, ArrayList<?>> res) {
        myDataset = res;

        /*
        * Use a custom adapter to prepare the list for display.
        */
        mAdapter = new PlotAdapter(myDataset, PlotLocationsActivity.this);
        mRecyclerView.setAdapter(mAdapter);

        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows take all columns (2 here); every other row takes one.
                return mAdapter.isHeader(position) ? mLayoutManager.getSpanCount() : 1;
            }
        });
        loadingView.setLoading(false);
    }

    /**
     * Returns the index of the first reminder whose message contains " at <location> is ready", or
     * -1 if none does. For example, "Your guam at Catherby is ready" matches the location
     * "Catherby".
     */
    private int doesArrayContain(String location, ArrayList<Event> currentReminders) {
        int res = 0;
        boolean found = false;
        for (Event e : currentReminders) {
            if (e.getMessage().contains(" at " + location + " is ready")) {
                //Entry found
                found = true;
                break;
            }
            res++;
        }
        if(!found) {
            res = -1;
        }
        return res;
    }

    @Override
    public void onClick(final View v, final int pos) {

        // The flattened entry at a non-header position is expected to be the location name.
        String location = (String)mAdapter.getFlattenedData().get(pos);
        int lookupRes = doesArrayContain(location, currentReminders);
        Event e;
        // An existing reminder for this location is cancelled, with undo offered; otherwise a new
        // reminder is created.
        if(lookupRes != -1) {
            e = currentReminders.get(lookupRes);
            showSnackBar(e, false);

            NotificationPublisher.consumeEvent(PlotLocationsActivity.this, e, true);

        } else {
            // Fires the seed's growth time from now, in milliseconds: 80 minutes gives now +
            // 4,800,000. The last argument is a random long.
            e = new Event(
                    "Your " + interestingSeed.getName() + " is ready",
                    generateEventMessage((String) mAdapter.getFlattenedData().get(pos)),
                    System.currentTimeMillis() + interestingSeed.getGrowthInMinutes() * 60000,
                    new Random().nextLong()
            );

            showSnackBar(e, true);

            NotificationPublisher.scheduleNotification(PlotLocationsActivity.this, e);
        }
        // Refreshes so that the tapped plot moves between sections; this is subject to the 500 ms
        // skip.
        generateEventList();
    }

    private String generateEventMessage(String location) {
        // The seed name is lower-cased. "Guam" at "Catherby" gives "Your guam at Catherby is
        // ready", which is the pattern doesArrayContain and handlePlotLocations search for.
        return "Your " + interestingSeed.getName().toLowerCase() + " at " + location + " is ready";
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(PlotLocationsActivity.this).unregisterReceiver(dataUpdatedReceiver);
        super.onDestroy();
    }

    BroadcastReceiver dataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any update broadcast rebuilds the sections from the stored reminders.
            generateEventList();
        }
    };
}
