/*
 * Hosts a drawer whose navigation list drives the screen. StringAdapter reports the tapped row
 * position to onClick, which either swaps a fragment into the content frame or starts another
 * activity. showFragment titles the activity from the same string array that fills the list, so
 * each position constant doubles as an index into it. Position 0 and any position above SETTINGS
 * match no case and only close the drawer.
 */
package com.quaronex.runescapetimers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quaronex.runescapetimers.ListClickListener;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.adapters.StringAdapter;
import com.quaronex.runescapetimers.fragments.DDListFragment;
import com.quaronex.runescapetimers.fragments.SeedTypeFragment;
import com.quaronex.runescapetimers.fragments.UpcomingEventsFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher. Opens on the upcoming events; the navigation list (row 0 is its header) switches
 * between the fragments and opens the other screens.
 */
public class MainActivity extends BaseActivity implements ListClickListener {
    /**
     * Positions in the navigation list. Each must equal the index of its label in
     * navigation_items, because showFragment titles the screen with navigationItems.get(pos).
     */
    private static final int UPCOMING = 1, DISTRACTIONS = 2, SEEDS = 3, SEED_SCHEDULE = 4, ADVENTURERS_LOG = 5, SETTINGS = 6;
    private ArrayList<String> navigationItems;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationItems = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.navigation_items)));
        RecyclerView navigationList = (RecyclerView) findViewById(R.id.navigation_list);
        navigationList.setLayoutManager(new LinearLayoutManager(this));
        navigationList.setAdapter(new StringAdapter(navigationItems, this));

        // Only a fresh start shows the upcoming events. After recreation the fragment manager
        // restores the fragment it had, and replacing it here would throw that one away.
        if (savedInstanceState == null) {
            onClick(navigationList, UPCOMING);
        }
    }

    @Override
    public void onClick(View view, int pos) {
        switch (pos) {
            case UPCOMING:
                showFragment(new UpcomingEventsFragment(), pos);
                break;
            case DISTRACTIONS:
                showFragment(new DDListFragment(), pos);
                break;
            case SEEDS:
                showFragment(new SeedTypeFragment(), pos);
                break;
            case SEED_SCHEDULE:
                startActivity(new Intent(this, WeeklyScheduleActivity.class));
                break;
            case ADVENTURERS_LOG:
                startActivity(new Intent(this, AdventurersLog.class));
                break;
            case SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        // This runs after every switch outcome, including positions with no case, so any tap
        // closes the drawer.
        drawerLayout.closeDrawers();
    }

    /**
     * replace removes whatever fragment the content frame held, so one screen fragment is shown at
     * a time. The commit runs later on the main thread, while the title changes at once.
     */
    private void showFragment(Fragment fragment, int pos) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
        setTitle(navigationItems.get(pos));
    }
}
