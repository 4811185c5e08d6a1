/*
 * Shows a seven-page swipeable schedule with one DailyEventFragment per day, opening on a chosen
 * day. If the "next" extra has a non-empty objectId, that event is fetched, and its name sets the
 * title and its day of week sets the first page. Otherwise the title is "Seed schedule" and the
 * first page is today, or the day given by the first entry of the event's "time" array.
 * ScreenSlidePagerAdapter hands the same event object to every page.
 */
package com.quaronex.runescapetimers.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.quaronex.runescapetimers.ParseApi;
import com.quaronex.runescapetimers.R;
import com.quaronex.runescapetimers.fragments.DailyEventFragment;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.ParseProxyObject;
import com.parse.GetCallback;
import com.parse.ParseException;

import org.joda.time.LocalDate;

public class WeeklyScheduleActivity extends BaseActivity {
    /**
     * The number of pages to show, one per day of the week.
     */
    private static final int NUM_PAGES = 7;

    /**
     * The pager widget, which handles animation and allows swiping horizontally between days.
     */
    private ViewPager mPager;
    /**
     * Stays null when the intent has no "type" extra.
     */
    ParseProxyObject dd;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * Capitalises the first character of the input and each character after a space, leaving all
     * others unchanged; for example, "weekly seed run" becomes "Weekly Seed Run", and "hELLO"
     * becomes "HELLO".
     */
    public static String toTitleCase(String input) {
        StringBuilder titleCase = new StringBuilder();
        boolean nextTitleCase = true;

        for (char c : input.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }

            titleCase.append(c);
        }

        return titleCase.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dd_activity);

        if(getIntent().hasExtra("type")) {
            dd = (ParseProxyObject) getIntent().getSerializableExtra("type");
        }

        ParseProxyObject event = (ParseProxyObject)getIntent().getSerializableExtra("next");
        mPager = (ViewPager) findViewById(R.id.pager);

        // A non-empty objectId means the full event must be fetched before the pager can be
        // filled.
        if(event != null && !event.getString("objectId").isEmpty()) {
            final ParseApi api = new ParseApi(WeeklyScheduleActivity.this);
            api.getEvent(event.getString("objectId"), new GetCallback<Event>() {
                @Override
                public void done(Event event, ParseException e) {
                    // Without the event the pager stays empty.
                    if (e != null) return;
                    setTitle(event.getName());
                    // Day numbers are shifted down by one to page indexes, in the same way as the
                    // local branch.
                    int nextEventDay = event.getDayOfWeek() - 1;
                    // The fetched Event is wrapped in a new ParseProxyObject for the pages.
                    mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), new ParseProxyObject(event));
                    mPager.setAdapter(mPagerAdapter);
                    mPager.setCurrentItem(nextEventDay);
                }
            });
        } else {
            setTitle("Seed schedule");
            // Joda numbers Monday as 1 through Sunday as 7, so today opens pages 0 to 6; for
            // example, Wednesday (3) opens page 2.
            int nextEventDay = new LocalDate().getDayOfWeek() - 1;
            if(event != null) {
                // The first "time" entry is parsed as a day number, so "5" opens page 4; a
                // non-numeric entry makes Integer.parseInt throw NumberFormatException.
                nextEventDay = Integer.parseInt((String) event.getArray("time").get(0)) - 1;
            }
            // The event may be null here and is passed to the pages as null.
            mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), event);
            mPager.setAdapter(mPagerAdapter);
            mPager.setCurrentItem(nextEventDay);
        }
    }

    /**
     * A simple pager adapter that represents 7 DailyEventFragment pages, one per day, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Shadows the outer field; this is the event that every page receives.
         */
        ParseProxyObject dd;
        public ScreenSlidePagerAdapter(FragmentManager fm, ParseProxyObject dd) {
            super(fm);
            this.dd = dd;
        }

        @Override
        public Fragment getItem(int position) {
            // Each position from 0 to 6 is passed with the same event to build that day's page.
            return DailyEventFragment.newInstance(position, dd);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
