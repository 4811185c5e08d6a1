/*
 * Keeps feed items in a local SQLite table, one row per guid, and reads them back as Event
 * objects. Callers must call open() before addEvent(), getEvents() or getMostRecentEvent(), since
 * the db field is only set there. close() closes the shared helper. The helper is static, so each
 * new instance replaces the one that close() acts on.
 */
package com.quaronex.runescapetimers.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quaronex.runescapetimers.models.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import nl.matshofman.saxrssreader.RssItem;

public class AdventuresDatabase
{
    public static final String EVENTS = "events";
    public static final String KEY_HAPPENED_AT = "key_happened_at";
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_GUID = "key_guid";
    private static final int DB_VERSION = 1;
    private static DatabaseHelper DBHelper;
    /**
     * "on conflict replace" on the guid column means adding an item whose guid is already stored
     * overwrites that row instead of creating a duplicate.
     */
    private static final String CREATE_ADVENTURES = "create table " +
            EVENTS + " (_id integer primary key autoincrement, " +
            KEY_HAPPENED_AT + " integer not null, " +
            KEY_MESSAGE + " text not null," +
            KEY_TITLE + " text not null, " +
            KEY_GUID + " text not null, " +
            "unique (" + KEY_GUID + ") on conflict replace)";
    private final Context context;
    /**
     * Null until open() runs; every query and insert here goes through it.
     */
    public SQLiteDatabase db;

    public AdventuresDatabase(Context ctx)
    {
        context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    public void addEvent(RssItem event)
    {
        ContentValues values = new ContentValues();
        // The publish date is stored as epoch milliseconds, the same unit Event.getMillis()
        // returns.
        values.put(KEY_HAPPENED_AT, event.getPubDate().getTime());
        values.put(KEY_MESSAGE, event.getDescription().trim());
        values.put(KEY_TITLE, event.getTitle());
        values.put(KEY_GUID, event.getGuid());
        db.insert(EVENTS, null, values);

    }

    public void close()
    {
        DBHelper.close();
    }

    public ArrayList<Event> getEvents()
    {
        ArrayList<Event> res = new ArrayList<Event>();

        // The query has no ORDER BY, so rows come back in whatever order SQLite yields. Callers
        // that need an order sort the list themselves.
        Cursor c =  db.query(EVENTS, new String[]{KEY_HAPPENED_AT, KEY_MESSAGE, KEY_TITLE}, null, null, null, null, null, null);
        while (c.moveToNext()) {
            // Notification id -1 marks "no notification"; BaseAdapter.doesArrayContain falls back
            // to the event time when it sees -1.
            Event e = new Event(c.getString(c.getColumnIndex(KEY_TITLE)),
                    c.getString(c.getColumnIndex(KEY_MESSAGE)),
                    c.getLong(c.getColumnIndex(KEY_HAPPENED_AT)),
                    -1L);
            res.add(e);
        }
        c.close();

        return res;
    }

    public AdventuresDatabase open() throws SQLException
    {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public Event getMostRecentEvent()
    {
        ArrayList<Event> events = getEvents();

        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event i1, Event i2) {
                long t1 = i1.getMillis();
                long t2 = i2.getMillis();

                // Sorts newest first: with times 200 and 100, compare returns -1, so the event at
                // 200 comes first.
                return t1 == t2 ? 0 : t1 > t2 ? -1 : 1;
            }
        });

        // An empty table yields null rather than throwing.
        return events.isEmpty() ? null : events.get(0);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, "adventures.db", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(CREATE_ADVENTURES);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion)
        {
            // An upgrade drops the table and all stored events, then recreates it empty.
            db.execSQL("DROP TABLE IF EXISTS " + EVENTS + ";");
            db.execSQL(CREATE_ADVENTURES);
        }
    }
}
