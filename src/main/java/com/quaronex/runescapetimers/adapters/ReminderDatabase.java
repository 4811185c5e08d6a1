/*
 * Stores scheduled reminders in a local SQLite table and turns rows back into Event objects. The
 * static DatabaseHelper creates or rebuilds the table. open() must be called before any other
 * method, because every insert, delete and query goes through the db field that it sets. Each row
 * is keyed by the event's notification id. Queries either return every row, find one row by
 * notification id, or match messages of the form "Your X at Y is ready" with a LIKE pattern.
 * close() releases the helper.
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

import org.joda.time.DateTime;

public class ReminderDatabase {
    private final Context context;
    /**
     * Static, so all instances share one helper; each constructor call replaces it, and close()
     * closes whichever helper was created last.
     */
    private static DatabaseHelper DBHelper;
    /**
     * Null until open() runs; every other method dereferences it.
     */
    public SQLiteDatabase db;

    // database stuff
    private static final int DB_VERSION = 1;
    public static final String TABLE_REMINDERS = "reminders";
    // column ids
    public static final String KEY_FIRE_AT = "key_fire_at";
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_TITLE = "key_title";
    /**
     * Holds the event's notification id, which is separate from the autoincrement _id row key.
     */
    public static final String KEY_ID = "key_id";
    // The backend's id of a distraction event, null for a seed reminder
    public static final String KEY_OBJECT_ID = "key_object_id";

    /**
     * The unique(key_id) on conflict replace clause means inserting a notification id that already
     * exists deletes the old row and stores the new one, so rescheduling updates a reminder rather
     * than duplicating it.
     */
    private static final String CREATE_REMINDERS = "create table "
            + TABLE_REMINDERS
            + " (_id integer primary key autoincrement, "
            + KEY_FIRE_AT + " integer not null, "
            + KEY_ID + " integer not null, "
            + KEY_MESSAGE + " text not null,"
            + KEY_TITLE + " text not null,"
            + "unique("+KEY_ID+") on conflict replace);";

    public ReminderDatabase(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "rs_timers.db", null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_REMINDERS);
            // The object id column is added right after creation as nullable text, so every
            // freshly created database has it even though the create statement lacks it.
            db.execSQL("alter table " + TABLE_REMINDERS + " add column " + KEY_OBJECT_ID + " text");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards every stored reminder and rebuilds the schema; no rows are
            // carried over.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMINDERS + ";");
            onCreate(db);
        }
    }

    /**
     * The fire time is stored as epoch milliseconds in an integer column; a repeated notification
     * id replaces the earlier row through the table's conflict rule.
     */
    public void addEvent(Event event) {
        ContentValues values = new ContentValues();
        values.put(KEY_FIRE_AT, event.getMillis());
        values.put(KEY_MESSAGE, event.getMessage());
        values.put(KEY_TITLE, event.getName());
        values.put(KEY_ID, event.getNotificationId());
        values.put(KEY_OBJECT_ID, event.getObjectId());
        db.insert(TABLE_REMINDERS, null, values);

    }

    public void close() {
        DBHelper.close();
    }

    /**
     * Deletes by notification id, not by _id; an id with no row leaves the table unchanged.
     */
    public void consumeEvent(long id) {
        // Define 'where' part of query.
        String selection = KEY_ID + " = ?";
        db.delete(TABLE_REMINDERS, selection, new String[]{String.valueOf(id)});

    }

    /**
     * No order-by is given, so rows come back in whatever order SQLite returns them; the object id
     * may be null.
     */
    public ArrayList<Event> getEvents() {
        // A "projection" defines the columns that will be returned for each row
        ArrayList<Event> res = new ArrayList<Event>();
        String[] projection = {"_id", KEY_FIRE_AT, KEY_MESSAGE, KEY_TITLE, KEY_ID, KEY_OBJECT_ID};
        final Cursor c = db.query(TABLE_REMINDERS, projection, null, null, null, null, null, null);
        while (c.moveToNext()) {
            Event e = new Event(c.getString(c.getColumnIndex(KEY_TITLE)), c.getString(c.getColumnIndex(KEY_MESSAGE)), c.getLong(c.getColumnIndex(KEY_FIRE_AT)), c.getLong(c.getColumnIndex(KEY_ID)));
            e.setObjectId(c.getString(c.getColumnIndex(KEY_OBJECT_ID)));
            res.add(e);
        }
        c.close();
        return res;
    }

    public ReminderDatabase open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    /**
     * Only the message column is read, so the other projected columns are unused; messages are not
     * unique and may repeat.
     */
    public ArrayList<String> getEventMessages() {
        ArrayList<String> res = new ArrayList<String>();
        String[] projection = {"_id", KEY_FIRE_AT, KEY_MESSAGE, KEY_TITLE};
        final Cursor c = db.query(TABLE_REMINDERS, projection, null, null, null, null, null, null);
        while (c.moveToNext()) {
            res.add(c.getString(c.getColumnIndex(KEY_MESSAGE)));
        }
        c.close();
        return res;

    }

    /**
     * dayOfWeek follows Joda's ISO numbering, 1 for Monday to 7 for Sunday, and the fire time is
     * read in the default time zone. For example, a fire time falling on a Wednesday gives 3 and
     * is kept only when dayOfWeek is 3. The day check runs in Java after the LIKE query.
     */
    public ArrayList<Event> getSeedEventsForDay(int dayOfWeek) {
        ArrayList<Event> res = new ArrayList<Event>();
        String[] projection = {"_id", KEY_FIRE_AT, KEY_MESSAGE, KEY_TITLE, KEY_ID};
        // Each % matches any run of characters, so any message shaped like "Your X at Y is ready"
        // passes.
        String filter = "Your % at % is ready"; // get me the seeds!
        String selection = KEY_MESSAGE + " LIKE ? ";

        // Execute the db query and grab the cursor
        final Cursor c = db.query(TABLE_REMINDERS, projection, selection, new String[]{filter}, null, null, null, null);
        while (c.moveToNext()) {
            // check if this event falls on the given day of the week
            DateTime eventTime = new DateTime(c.getLong(c.getColumnIndex(KEY_FIRE_AT)));
            if(eventTime.getDayOfWeek() == dayOfWeek) {
                Event e = new Event(c.getString(c.getColumnIndex(KEY_TITLE)), c.getString(c.getColumnIndex(KEY_MESSAGE)), c.getLong(c.getColumnIndex(KEY_FIRE_AT)), c.getLong(c.getColumnIndex(KEY_ID)));
                res.add(e);
            }

        }
        c.close();
        return res;
    }

    /**
     * Same filter as getSeedEventsForDay without the day check; the object id is not loaded on
     * these events.
     */
    public ArrayList<Event> getSeedEvents() {
        ArrayList<Event> res = new ArrayList<Event>();
        String[] projection = {"_id", KEY_FIRE_AT, KEY_MESSAGE, KEY_TITLE, KEY_ID};
        String filter = "Your % at % is ready"; // get me the seeds!
        String selection = KEY_MESSAGE + " LIKE ? ";

        // Execute the db query and grab the cursor
        final Cursor c = db.query(TABLE_REMINDERS, projection, selection, new String[]{filter}, null, null, null, null);
        while (c.moveToNext()) {
            Event e = new Event(c.getString(c.getColumnIndex(KEY_TITLE)), c.getString(c.getColumnIndex(KEY_MESSAGE)), c.getLong(c.getColumnIndex(KEY_FIRE_AT)), c.getLong(c.getColumnIndex(KEY_ID)));
            res.add(e);
        }
        c.close();
        return res;
    }

    public Event getEventForLocation(String location) {
        String[] projection = {"_id", KEY_FIRE_AT, KEY_MESSAGE, KEY_TITLE, KEY_ID};
        // The location is spliced into the pattern with a trailing %, so any text may follow it; a
        // % or _ inside location also acts as a wildcard.
        String filter = "Your % at " + location + "%"; // get me the seeds!
        String selection = KEY_MESSAGE + " LIKE ? ";

        // Execute the db query and grab the cursor
        final Cursor c = db.query(TABLE_REMINDERS, projection, selection, new String[]{filter}, null, null, null, null);
        Event res = null;
        // Only the first matching row is used; null is returned when nothing matches.
        if (c.moveToFirst()) {
            res = new Event(c.getString(c.getColumnIndex(KEY_TITLE)), c.getString(c.getColumnIndex(KEY_MESSAGE)), c.getLong(c.getColumnIndex(KEY_FIRE_AT)), c.getLong(c.getColumnIndex(KEY_ID)));
        }
        c.close();
        return res;

    }

    /**
     * key_id is unique, so at most one row can match; null when none does, and the object id is
     * filled in when present.
     */
    public Event getEventforNotification(long id) {
        String[] projection = {"_id", KEY_FIRE_AT, KEY_MESSAGE, KEY_TITLE, KEY_ID, KEY_OBJECT_ID};
        String selection = KEY_ID + " = ? ";
        // Execute the db query and grab the cursor
        final Cursor c = db.query(TABLE_REMINDERS, projection, selection, new String[]{String.valueOf(id)}, null, null, null, null);
        Event res = null;
        if (c.moveToFirst()) {
            res = new Event(c.getString(c.getColumnIndex(KEY_TITLE)), c.getString(c.getColumnIndex(KEY_MESSAGE)), c.getLong(c.getColumnIndex(KEY_FIRE_AT)), c.getLong(c.getColumnIndex(KEY_ID)));
            res.setObjectId(c.getString(c.getColumnIndex(KEY_OBJECT_ID)));
        }
        c.close();
        return res;
    }
}
