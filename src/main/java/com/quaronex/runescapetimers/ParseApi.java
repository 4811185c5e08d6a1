/*
 * Wraps Parse backend queries for seeds, distractions, events and plot locations, plus aggregate
 * fetches that merge several asynchronous queries into one result. Simple lookups hand the
 * caller's FindCallback or GetCallback straight to the query. The aggregate methods collect
 * partial results in lists or maps captured by nested callbacks, then report once through a
 * Handler.Callback via finishMessage, whose Bundle carries "data", "dataCount" or "error". Every
 * query uses the same cache rule: force means network only, otherwise a cached result up to seven
 * days old is used. The two upcoming-event methods share eventCount as their completion target, so
 * on one instance one such fetch should finish before another starts.
 */
package com.quaronex.runescapetimers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.quaronex.runescapetimers.adapters.ReminderDatabase;
import com.quaronex.runescapetimers.models.Distraction;
import com.quaronex.runescapetimers.models.Event;
import com.quaronex.runescapetimers.models.PlotLocations;
import com.quaronex.runescapetimers.models.Seed;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ParseApi {
    /**
     * Used only to open the local reminder database in getAllUpcomingEvents.
     */
    private final Context myContext;
    /**
     * Number of events the running upcoming-event fetch still expects; compared with the collected
     * list size to detect completion.
     */
    private int eventCount = 0;

    public ParseApi(Context context){
        myContext = context;
    }

    public void getSeedForEvent(Event event, FindCallback<Seed> l) {
        // Takes the text between the first "Your " and the following " at ", so "Your abc at xyz"
        // gives "abc". A message without "Your " makes the index 1 lookup throw
        // ArrayIndexOutOfBoundsException.
        String seedName = event.getMessage().split("Your ", 2)[1].split(" at ", 2)[0];
        // Upper-cases only the first letter, so "abc" becomes "Abc" for the name query; an empty
        // name throws here.
        seedName = Character.toUpperCase(seedName.charAt(0)) + seedName.substring(1);
        getSeed(seedName, l);
    }

    /**
     * Collects the distinct seed types, then runs one query per type. The callback fires once,
     * when every type has an entry in the map, or with the error of a failed per-type query. If
     * there are no seeds, no per-type query runs and the callback is never called.
     */
    public void getSeedsAndTypes(final Handler.Callback c) {
        final HashMap<String, ArrayList<?>> res = new HashMap<>();
        final ArrayList<String> types = new ArrayList<>();
        this.getSeeds(new FindCallback<Seed>() {
            @Override
            public void done(List<Seed> list, ParseException e) {
                if (e == null){
                    for(Seed seed : list){
                        String type = seed.getType();
                        // Types are kept in first-seen order without duplicates, so types.size()
                        // is the number of per-type answers to wait for.
                        if(!types.contains(type)) types.add(type);
                    }
                    for (final String type : types){
                        getSeedsForType(type, new FindCallback<Seed>() {
                            @Override
                            public void done(List<Seed> list, ParseException e) {
                                if (e != null) {
                                    finishMessage(c, null, e);
                                    return;
                                }
                                // Keying by type means completion is judged by map size: once
                                // every distinct type has stored its list, the sizes match and the
                                // result is sent, whatever order the replies arrive in.
                                res.put(type, new ArrayList<>(list));
                                if(res.size() == types.size()){
                                    Message m = new Message();
                                    Bundle b = new Bundle();
                                    if(res != null){
                                        b.putInt("dataCount", res.size());
                                        b.putSerializable("data", res);
                                    }
                                    m.setData(b);
                                    // The callback is called directly rather than posted to a
                                    // Handler, and its Bundle has no "error" key.
                                    c.handleMessage(m);
                                }
                            }
                        });
                    }
                } else finishMessage(c, null, e);
            }
        });
    }

    public void getSeedsForType(String type, FindCallback<Seed> l) { getSeedsForType(type, false, l); }
    public void getSeedsForType(String type, boolean force, FindCallback<Seed> l) {
        ParseQuery<Seed> query = ParseQuery.getQuery(Seed.class);
        // force selects NETWORK_ONLY; otherwise CACHE_ELSE_NETWORK answers from a cached result up
        // to seven days old and goes to the network only when none is usable.
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
        // Exact match on the seed's "type" column.
        query.whereEqualTo("type", type);
        query.findInBackground(l);
    }

    public void getSeeds(FindCallback<Seed> l) { getSeeds(false, l); }
    public void getSeeds(boolean force, FindCallback<Seed> l) {
        ParseQuery<Seed> query = ParseQuery.getQuery(Seed.class);
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
        // No filter is applied, so every Seed row is requested, up to the query's default result
        // limit.
        query.findInBackground(l);
    }

    public void getDistractions(FindCallback<Distraction> l) { getDistractions(false, l); }
    public void getDistractions(boolean force, final FindCallback<Distraction> l) {
        ParseQuery<Distraction> query = ParseQuery.getQuery(Distraction.class);
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
        query.findInBackground(new FindCallback<Distraction>() {
            @Override
            public void done(List<Distraction> list, ParseException e) {
                if (e == null){
                    // Success passes the list on with a null error; failure passes a null list
                    // with the error, so the caller can test either argument.
                    l.done(list, null);
                } else {
                    l.done(null, e);
                }
            }
        });
    }

    public void getAllUpcomingEvents(Handler.Callback c) { getAllUpcomingEvents(false, c); }
    public void getUpcomingDistractionEvents(Handler.Callback c) { getUpcomingDistractionEvents(false, c); }
    /**
     * Completion is reached when the collected events equal eventCount: one next event for each
     * distraction that has events.
     */
    public void getUpcomingDistractionEvents(final boolean force, final Handler.Callback c){
        final ArrayList<Event> events = new ArrayList<>();
        getDistractions(force, new FindCallback<Distraction>() {
            @Override
            public void done(List<Distraction> dList, ParseException e) {
                if (e == null) {
                    // eventCount is set afresh on each call, so nothing carries over between calls
                    // on this instance.
                    eventCount = dList.size();
                    // With no distractions no inner callback will ever run, so the empty result is
                    // sent here; the loop below then does nothing.
                    if (dList.isEmpty()) doneFetchingNextEvents(events, c);
                    for (final Distraction d : dList) {
                        d.getNextEvent(force, new FindCallback<Event>() {
                            @Override
                            public void done(List<Event> list, ParseException e) {
                                if (e == null) {
                                    // A distraction without events has no next event to wait for.
                                    if (list.isEmpty()) eventCount--;
                                    events.addAll(list);
                                    // Example: three distractions, one without events, lower
                                    // eventCount from 3 to 2, and the result is sent once two
                                    // events have been collected.
                                    if (events.size() == eventCount) {
                                        doneFetchingNextEvents(events, c);
                                    }
                                } else {
                                    // Each failing distraction sends its own error message,
                                    // independent of the others.
                                    finishMessage(c, null, e);
                                }
                            }
                        });
                    }
                } else {
                    finishMessage(c, null, e);
                }
            }
        });
    }
    public void getAllUpcomingEvents(final boolean force, final Handler.Callback c){
        // The reminder database is read synchronously on the calling thread before any network
        // work starts.
        ReminderDatabase rdb = new ReminderDatabase(myContext).open();
        ArrayList<Event> seedReminders = rdb.getSeedEvents();
        rdb.close();
        final ArrayList<Event> events = new ArrayList<>();
        for (Event seedEvent: seedReminders){
            // Keep only seed events that are due within the next 6 hours.
            if(seedEvent.getMillis() - System.currentTimeMillis() < TimeUnit.HOURS.toMillis(6)) {
                // The wording is changed for display because these entries are shown ahead of
                // their time.
                seedEvent.setName(seedEvent.getName().replace("is ready", "will be ready"));
                events.add(seedEvent);
            }
        }
        // Seed events are counted before the distraction fetch, so the completion check includes
        // them. The count starts afresh on each call.
        eventCount = events.size();
        getDistractions(force, new FindCallback<Distraction>() {
            @Override
            public void done(List<Distraction> dList, ParseException e) {
                if (e == null) {
                   // Adds one expected event per distraction on top of the seed events counted
                   // above; for example 2 seed events and 3 distractions give 5.
                   eventCount += dList.size();
                    // Without distractions only the kept seed events are sorted and sent.
                    if (dList.isEmpty()) doneFetchingNextEvents(events, c);
                    for (final Distraction d : dList) {
                        d.getNextEvent(force, new FindCallback<Event>() {
                            @Override
                            public void done(List<Event> list, ParseException e) {
                                if (e == null) {
                                    // A distraction without events has no next event to wait for.
                                    if (list.isEmpty()) eventCount--;
                                    events.addAll(list);
                                    // Completion needs the seed events and every distraction's
                                    // next event to be in the list.
                                    if(events.size() == eventCount) {
                                        doneFetchingNextEvents(events, c);
                                    }
                                } else {
                                    finishMessage(c, null, e);
                                }
                            }
                        });
                    }
                } else {
                    finishMessage(c, null, e);
                }
            }
        });
    }

    public static void finishMessage(Handler.Callback c, ArrayList events, Exception e) {
        // With a null callback the message is dropped without any notice.
        if(c != null) {
            // The Message is handed straight to handleMessage on the current thread, not queued
            // through a Handler.
            Message m = new Message();
            Bundle b = new Bundle();
            // An error and data may both be set, though the callers here pass only one of them;
            // with neither, the Bundle is empty.
            if (e != null) b.putString("error", e.getMessage());
            if (events != null) {
                b.putInt("dataCount", events.size());
                b.putSerializable("data", events);
            }
            m.setData(b);
            c.handleMessage(m);
        }
    }

    private void doneFetchingNextEvents(ArrayList<Event> events, Handler.Callback c) {
        // Sorts the shared list in place with Event.TimeComparator before it is sent.
        Collections.sort(events, new Event.TimeComparator());
        finishMessage(c, events, null);
    }

    public void getEvents(FindCallback<Event> l) { getEvents(false, l); }
    public void getEvents(boolean force, final FindCallback<Event> l) {
        ParseQuery<Distraction> query = ParseQuery.getQuery(Distraction.class);
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
        // The query is on Distraction rows, not events; each distraction then supplies its own
        // events.
        query.findInBackground(new FindCallback<Distraction>() {
            @Override
            public void done(List<Distraction> list, ParseException e) {
                if (e == null) {
                    for (Distraction d : list) {
                        // l is handed to each distraction's getEvents instead of being called here
                        // with one combined list; with no distractions, l is never reached.
                        d.getEvents(l);
                    }
                } else {
                    // Only a failure of the distraction query itself is reported from here.
                    l.done(null, e);
                }
            }
        });
    }

    public void getForDayOfWeek(int dayOfWeek, Handler.Callback c) { getForDayOfWeek(false, dayOfWeek, c); }
    public void getForDayOfWeek(boolean force, final int dayOfWeek, final Handler.Callback c){
        final ArrayList<Event> res = new ArrayList<>();
        ParseQuery<Event> query = ParseQuery.getQuery(Event.class);
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
        // Asks for events whose "time" value lies in a one-element list holding the day number as
        // text; for example dayOfWeek 3 asks for "3".
        query.whereContainedIn("time", Arrays.asList(new String[]{Integer.toString(dayOfWeek)}));
        query.findInBackground(new FindCallback<Event>() {
            @Override
            public void done(List<Event> list, ParseException e) {
                if(e == null) {
                    for(Event event : list) {
                        // Only events whose first listed time equals the day are kept: times ["3",
                        // "5"] pass for day 3, ["5", "3"] do not. The Integer is unboxed, so
                        // values are compared, and a non-numeric entry throws
                        // NumberFormatException.
                        if(Integer.valueOf(event.getTimes().get(0)) == dayOfWeek){
                            res.add(event);
                        }
                    }
                    // An empty match still sends a Bundle with dataCount 0.
                    finishMessage(c, res, null);
                } else {
                    finishMessage(c, null, e);
                }
            }
        });
    }

    public void getEvent(String objectId, GetCallback<Event> l) { getEvent(objectId, false, l); }
    public void getEvent(String objectId, boolean force, GetCallback<Event> l){
        ParseQuery<Event> query = ParseQuery.getQuery(Event.class);
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
        // Fetches a single Event by its object id rather than by a filter.
        query.getInBackground(objectId, l);
    }

    public void getSeed(String seedName, FindCallback<Seed> l) { getSeed(false, seedName, l); }
    public void getPlotLocation(boolean force, String locationName, FindCallback<PlotLocations> l) {
        ParseQuery<PlotLocations> query = ParseQuery.getQuery(PlotLocations.class);
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
        // whereMatches is a regular-expression match, so the name is read as a pattern and may
        // match names that merely contain it.
        query.whereMatches("name", locationName);
        query.findInBackground(l);
    }
    public void getPlotLocation(String locationName, FindCallback<PlotLocations> l) { getPlotLocation(false, locationName, l); }
    public void getSeed(boolean force, String seedName, FindCallback<Seed> l) {
        ParseQuery<Seed> query = ParseQuery.getQuery(Seed.class);
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
        // The seed name is matched on "name" with the same regular-expression rule as
        // getPlotLocation.
        query.whereMatches("name", seedName);
        query.findInBackground(l);
    }

    public void getLocationsWithType(String type, FindCallback<PlotLocations> l) { getLocationsWithType(false, type, l); }
    public void getLocationsWithType(boolean force, String type, FindCallback<PlotLocations> l){
        // A type such as "Fruit Tree" becomes "fruit_tree", selecting the column
        // "key_fruit_tree_count".
        type = type.replace(" ", "_").toLowerCase();
        ParseQuery<PlotLocations> query = ParseQuery.getQuery(PlotLocations.class);
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
        // Only locations whose count for that type is above zero are returned.
        query.whereGreaterThan("key_"+type+"_count", 0);
        query.findInBackground(l);
    }

    public void getLocationsForSeed(String seedName, FindCallback<PlotLocations> l) { getLocationsForSeed(false, seedName, l); }
    public void getLocationsForSeed(boolean force, String seedName, final FindCallback<PlotLocations> l){
        // Looks the seed up in the untyped "SpecialSeeds" class; a matching row's "name" then
        // names the plot location to fetch.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("SpecialSeeds");
        query.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.DAYS.toMillis(7));
        // The seed name is treated as a regular expression here, as in getSeed.
        query.whereMatches("key_seed_name", seedName);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // Only the first matching row is used. A seed with no row has no location.
                if (e != null) l.done(null, e);
                else if (list.isEmpty()) l.done(new ArrayList<PlotLocations>(), null);
                else getPlotLocation(list.get(0).getString("name"), l);
            }
        });
    }
}
