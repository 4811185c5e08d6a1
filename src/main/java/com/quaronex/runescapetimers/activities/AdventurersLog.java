/*
 * Shows the adventurer's log in a vertical list and keeps it in step with a background update
 * service. onCreate and each swipe-to-refresh start ALogUpdaterService. When a local broadcast
 * with BroadcastNotifier.BROADCAST_ACTION arrives, the receiver puts a newly built
 * AdventurersLogAdapter in place of the old one and stops the refresh spinner. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it only touches the views while the
 * activity exists.
 */
package com.quaronex.runescapetimers.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.quaronex.runescapetimers.ALogUpdaterService;
import com.quaronex.runescapetimers.BroadcastNotifier;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.adapters.AdventurersLogAdapter;

public class AdventurersLog extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Left package-private and read by the receiver below to end the refresh animation.
     */
    SwipeRefreshLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts an update at launch, before any view exists; its completion is only seen through
        // the receiver registered further down.
        requestDataUpdate();
        setContentView(R.layout.alog_activity);

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());


        /*
         * Use a custom adapter to prepare the list for display.
         */
        mAdapter = new AdventurersLogAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        IntentFilter statusIntentFilter = new IntentFilter(BroadcastNotifier.BROADCAST_ACTION);
        statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AdventurersLog.this).registerReceiver(logUpdatedReceiver, statusIntentFilter);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.color_primary, R.color.color_accent_light);
    }

    /**
     * Builds a new adapter and sets it, rather than notifying the old one, so the list is redrawn
     * from scratch. It also clears the spinner that a swipe started.
     */
    BroadcastReceiver logUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter = new AdventurersLogAdapter(context);
            mRecyclerView.setAdapter(mAdapter);
            swipeLayout.setRefreshing(false);
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no later broadcast reaches the destroyed views.
        LocalBroadcastManager.getInstance(AdventurersLog.this).unregisterReceiver(logUpdatedReceiver);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        requestDataUpdate();
    }

    /**
     * If the service is already running, Android delivers this intent to the running instance
     * instead of creating a second one.
     */
    private void requestDataUpdate() {
        this.startService(new Intent(this, ALogUpdaterService.class));
    }
}
