/*
 * Wraps one SQLite table in a helper whose public methods each open the database, run one query or
 * write, log and swallow any exception, and close the helper in finally. Callers therefore get an
 * empty list, null or no change instead of an error. Events go in as serialized text keyed by id,
 * with the start date copied into its own column for sorting, and come back out by deserializing
 * that text into Event objects.
 */
package com.ixnovio.canwenetwork.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnovio.canwenetwork.model.Event;
import com.ixnovio.canwenetwork.utils.Logger;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;

/**
 * Local store of the events the user attends: one row per event id holding the whole event as
 * flexjson text (its going flag and last modified date included), ordered by start date.
 */
public class EventsDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "events.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "events";
    private static final String COL_ID = "id";
    private static final String COL_START_DATE = "start_date";
    private static final String COL_EVENT = "event";

    public EventsDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id is the integer primary key, so storing an existing id conflicts and insertEvent's
        // replace policy overwrites that row.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY, "
                + COL_START_DATE + " TEXT, " + COL_EVENT + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored event and recreates the empty table; no rows are carried
        // over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    private static Event inflateEvent(String json) {
        // The null path binds Event as the type of the top-level object in the text.
        return new JSONDeserializer<Event>().use(null, Event.class).deserialize(json);
    }

    /**
     * @return every stored event, never null
     */
    public ArrayList<Event> getEvents() {
        ArrayList<Event> events = new ArrayList<Event>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The start date column has TEXT affinity, so rows sort by the text of the stored
            // value.
            Cursor c = db.query(TABLE, new String[] {COL_EVENT}, null, null, null, null, COL_START_DATE);
            while (c.moveToNext()) {
                events.add(inflateEvent(c.getString(0)));
            }
            c.close();
        } catch (Exception e) {
            Logger.error("getEvents", e);
        } finally {
            // close() closes the helper's open database, so every call reopens it; if a row fails
            // to inflate, the list keeps the rows read before it.
            close();
        }
        return events;
    }

    /**
     * @return the stored event, or null when there is none
     */
    public Event getEvent(long id) {
        Event event = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE, new String[] {COL_EVENT}, COL_ID + " = ?",
                    new String[] {String.valueOf(id)}, null, null, null);
            // The id is the primary key, so at most one row matches; when none does, event stays
            // null.
            if (c.moveToFirst()) {
                event = inflateEvent(c.getString(0));
            }
            c.close();
        } catch (Exception e) {
            Logger.error("getEvent", e);
        } finally {
            close();
        }
        return event;
    }

    /**
     * Stores the event, replacing a stored one with the same id.
     */
    public void insertEvent(Event event) {
        try {
            ContentValues values = new ContentValues();
            values.put(COL_ID, event.getId());
            values.put(COL_START_DATE, event.getStartDate());
            values.put(COL_EVENT, new JSONSerializer().serialize(event));
            // CONFLICT_REPLACE deletes the row with the same id and inserts the new one, so
            // storing an event twice leaves a single row with the latest data.
            getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger.error("insertEvent", e);
        } finally {
            close();
        }
    }

    public void deleteEvent(long id) {
        try {
            getWritableDatabase().delete(TABLE, COL_ID + " = ?", new String[] {String.valueOf(id)});
        } catch (Exception e) {
            Logger.error("deleteEvent", e);
        } finally {
            close();
        }
    }

    public void deleteAllEvents() {
        try {
            // A null where clause deletes every row but keeps the table.
            getWritableDatabase().delete(TABLE, null, null);
        } catch (Exception e) {
            Logger.error("deleteAllEvents", e);
        } finally {
            close();
        }
    }
}
