/*
 * A Parse model for a weekly timed occurrence, stored as a "time" list of three strings: day of
 * week, UTC hour and UTC minute. The two constructors build that list from separate numbers or
 * from a millisecond instant. getMillis turns the list back into this week's instant in UTC, which
 * TimeComparator uses for ordering. getDistraction finds the Distraction whose name matches this
 * event's name. The notification id lives only in the object, not in the Parse fields.
 */
package com.quaronex.runescapetimers.models;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@ParseClassName("Event")
public class Event extends BaseModel {
    /**
     * Mirrors of the values written to Parse; the getters below read the stored "time" list
     * instead of these.
     */
    private String message;
    private int dayOfWeek;
    private int utcMin;
    private int utcHour;
    // -1 until set: an event from the backend has no notification id of its own
    private long notificationId = -1;
    public static final String NO_DISTRACTION_FOUND = "No distraction found";

    public Event() { super (); }

    public long getNotificationId() { return notificationId; }
    public void setNotificationId (long id) { notificationId = id; }
    /**
     * The list order is day, hour, minute, so hour is at index 1 and minute at index 2.
     */
    public int getDayOfWeek() { return Integer.parseInt(getTimes().get(0)); }
    public int getUtcMin() { return Integer.parseInt(getTimes().get(2)); }
    public int getUtcHour() { return Integer.parseInt(getTimes().get(1)); }

    public String getMessage() {
        return getString ("message");
    }

    public void setMessage ( String message ) {
        this.message = message;
        // If put throws IllegalArgumentException it is ignored, leaving the value only in the
        // field.
        try {
            put ("message", message);
        } catch (IllegalArgumentException e) {}
    }

    public void setTimes(String[] timeList) {
        this.dayOfWeek = Integer.parseInt(timeList[0]);
        this.utcHour = Integer.parseInt(timeList[1]);
        this.utcMin = Integer.parseInt(timeList[2]);
        try {
            put("time", new ArrayList<String>(Arrays.asList(timeList)));
        } catch (IllegalArgumentException e) {}
    }

    public String toString() {
        return "Event{" +
                "name: " + getName() +
                ", message: " + getMessage() +
                ", millis: " + getMillis() +
                ", times: " + getTimes().toString() +
                ", nID: " + getNotificationId() + ", " +
                "}";
    }

    public Event(String name, String message, int dayOfWeek, int utcHour, int utcMin, long id) {
        setNotificationId(id);
        setTimes(new String[]{String.valueOf(dayOfWeek), String.valueOf(utcHour), String.valueOf(utcMin)});
        setName(name);
        setMessage(message);
    }

    public Event(String name, String message, long millies, long id) {
        setNotificationId(id);

        // Example: millis 0 is a Thursday at midnight UTC, giving the list ["4", "0", "0"];
        // seconds and milliseconds are dropped.
        DateTime time = new DateTime(millies).withZone(DateTimeZone.forID("UTC"));

        setTimes(new String[]{String.valueOf(time.getDayOfWeek()), String.valueOf(time.getHourOfDay()), String.valueOf(time.getMinuteOfHour())});
        setName(name);
        setMessage(message);
    }

    /**
     * Moves the current UTC time to the stored day of the same Monday-to-Sunday week, with seconds
     * set to zero, so the result can lie in the past. Example: ["3", "18", "30"] gives this week's
     * Wednesday 18:30:00.000 UTC.
     */
    public long getMillis() {
        int dayOfWeekInt = Integer.parseInt(getTimes().get(0));

        return new DateTime()
                .withZone(DateTimeZone.forID("UTC"))
                .withDayOfWeek(dayOfWeekInt)
                .withHourOfDay(Integer.parseInt(getTimes().get(1)))
                .withMinuteOfHour(Integer.parseInt(getTimes().get(2)))
                .withSecondOfMinute(0)
                .withMillisOfSecond(0)
                .getMillis();
    }

    public ArrayList<String> getTimes() {
        return (ArrayList)get("time");
    }

    public void getDistraction(final FindCallback<Distraction> callback) {
        getDistraction(false, callback);
    }

    public void getDistraction(final boolean force, final FindCallback<Distraction> callback) {
        // The query fetches every distraction; the name match happens in the loop below, not in
        // the query.
        ParseQuery<Distraction> distractionQuery = ParseQuery.getQuery(Distraction.class);
        distractionQuery.setCachePolicy(force ? ParseQuery.CachePolicy.NETWORK_ONLY : ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        distractionQuery.setMaxCacheAge(7 * 24 * 3600 * 1000);
        distractionQuery.findInBackground(new FindCallback<Distraction>() {
            public void done(List<Distraction> list, ParseException e) {

                // Set to null after the first report so the callback runs exactly once: for the
                // first name match, or with a NO_DISTRACTION_FOUND error when nothing matches.
                FindCallback<Distraction> pendingCallback = callback;
                if (e == null) {

                    for (Distraction distraction : list) {
                        if (distraction.getName().equals(getName())) {
                            pendingCallback.done(new ArrayList<Distraction>(Arrays.asList(distraction)), null);
                            pendingCallback = null;
                            break;
                        }
                    }
                    if (pendingCallback != null) {
                        pendingCallback.done(null, new ParseException(new Throwable(NO_DISTRACTION_FOUND)));
                    }
                } else {
                    if (pendingCallback != null) pendingCallback.done(null, e);
                }
            }
        });
    }

    public static class TimeComparator implements Comparator<Event> {
        public int compare( Event first, Event second) {
            // Each getMillis call reads the clock anew and places the event in the current week,
            // so events are ordered by their position in the week, Monday first.
            double a = first.getMillis();
            double b = second.getMillis();
            return a == b ? 0 : a > b? 1 : -1;
        }
    }
}
