/*
 * Loads a distraction's events from Parse in two rounds and can reduce them to the single next
 * occurrence. getEvents first finds the events whose eventId equals this object's id, then looks
 * each one up again by objectId. Those lookups finish in any order and append to one shared result
 * list, and the caller's callback fires once the list size reaches eventCount. getNextEvent builds
 * on getEvents and picks the earliest time with Event.TimeComparator. With force set, every query
 * goes to the network only; otherwise the local cache is used if it is at most seven days old.
 */
package com.quaronex.runescapetimers.models;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

@ParseClassName("Distraction")
public class Distraction extends BaseModel {
    /**
     * One counter for the whole object, not one per getEvents call.
     */
    private int eventCount = 0;

    public Distraction(){ super(); }

    public String getMessage() {
        return getString ("message");
    }

    public void setMessage ( String message ) {
        put ("message", message);
    }

    public void getEvents(final FindCallback<Event> callback) {
        getEvents(false, callback);
    }

    public void getEvents(final boolean force, final FindCallback<Event> callback) {
        final ArrayList<Event> result = new ArrayList<Event>();

        // First round: events linked to this distraction through their eventId field.
        ParseQuery<Event> query = ParseQuery.getQuery(Event.class);
        query.whereEqualTo("eventId", getObjectId());
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000, which still fits in an
        // int.
        query.setMaxCacheAge(7 * 24 * 3600 * 1000);
        query.findInBackground(new FindCallback<Event>() {
            public void done(List<Event> events, ParseException e) {
                if (e == null) {
                    // This is the total number of per-event lookups still to finish, set afresh
                    // on each call. doneFetchingEvents compares against it.
                    eventCount = events.size();
                    // With no events no lookups start, so the empty result is reported here or the
                    // callback would never run.
                    if (events.isEmpty()) callback.done(result, null);
                    for (Event event : events) {
                        handleEventId(event.getObjectId(), force, callback, result);
                    }
                } else {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * Runs once per finished lookup. Example: with three events and one hit per lookup, the size
     * goes 1, 2, 3 and only the third call reaches the callback.
     */
    private void doneFetchingEvents(List<Event> list, FindCallback callback, ArrayList<Event> result) {
        result.addAll(list);
        if (eventCount == result.size()) {
            callback.done(result, null);
        }
    }

    /**
     * Second round for one event: fetches it by objectId with the same cache rules. A failed
     * lookup is handed to the caller at once with its error, independent of the other lookups.
     */
    private void handleEventId(String eventId, final boolean force, final FindCallback callback, final ArrayList<Event> result) {
        ParseQuery<Event> eventQuery = ParseQuery.getQuery(Event.class);
        eventQuery.whereEqualTo("objectId", eventId);
        eventQuery.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        eventQuery.setMaxCacheAge(7 * 24 * 3600 * 1000);
        eventQuery.findInBackground(new FindCallback<Event>() {
            public void done(List<Event> list, ParseException e) {
                if (e == null) {
                    doneFetchingEvents(list, callback, result);
                } else {
                    callback.done(list, e);
                }
            }
        });
    }

    public void getNextEvent(final FindCallback<Event> callback) {
        getNextEvent(false, callback);
    }

    /**
     * Reports only the soonest event still ahead this week. If none is ahead, the soonest of the
     * week is reported, as it comes next week. An empty list is passed on as it is.
     */
    public void getNextEvent(final boolean force, final FindCallback<Event> callback) {
        getEvents(force, new FindCallback<Event>() {
            public void done(List<Event> list, ParseException e) {
                if (e == null) {
                    ArrayList<Event> eventsAfterNow = new ArrayList<Event>();
                    DateTime now = new DateTime();
                    for (Event event : list) {
                        // getMillis gives this week's occurrence in UTC, so an event earlier in
                        // the week than now counts as past.
                        if (now.isBefore(event.getMillis())) {
                            eventsAfterNow.add(event);
                        }
                    }

                    if (list.isEmpty()) {
                        callback.done(list, null);
                        return;
                    }

                    // Example: with events on day 2 and day 5 and now on day 4, only day 5 is
                    // ahead and is picked; on day 6 neither is ahead, so day 2 is picked from the
                    // full list.
                    Event nextEvent = Collections.min(eventsAfterNow.isEmpty() ? list : eventsAfterNow, new Event.TimeComparator());

                    callback.done(new ArrayList<Event>(Arrays.asList(nextEvent)), null);
                } else {
                    callback.done(null, e);
                }
            }
        });
    }


}
