/*
 * Caches users in one SQLite table, each row holding the user's deep-serialized text keyed by id,
 * plus the match date in epoch milliseconds when the user carries one. A row with a match date
 * counts as a match. Every public method opens the database, runs its query or write, logs any
 * exception and closes the helper in finally, so reads fall back to null, false or an empty or
 * partial list. Single inserts and updates funnel into the batched insertAllUsers, and getMatches
 * pages through the rows that have a match date.
 */
package com.ixnovio.canwenetwork.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.Logger;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;

/**
 * Local cache of other users: one row per user id holding the whole user as flexjson text, and
 * the date the user was viewed as a match (null for users that were never a viewed match).
 */
public class UsersDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "users.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "users";
    private static final String COL_ID = "id";
    private static final String COL_MATCH_DATE = "match_date";
    private static final String COL_USER = "user";

    public UsersDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // match_date holds Date.getTime() milliseconds as INTEGER so it sorts numerically; rows
        // written without it stay NULL, and getMatches skips them.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY, "
                + COL_MATCH_DATE + " INTEGER, " + COL_USER + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every cached user and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Rebuilds a user from the text of new JSONSerializer().deepSerialize(user).
     */
    public static User inflateUser(String json) {
        // The null path binds User as the type of the top-level object in the text.
        return new JSONDeserializer<User>().use(null, User.class).deserialize(json);
    }

    /**
     * @return the stored user, or null when there is none
     */
    public User getUser(long id) {
        User user = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE, new String[] {COL_USER}, COL_ID + " = ?",
                    new String[] {String.valueOf(id)}, null, null, null);
            if (c.moveToFirst()) {
                user = inflateUser(c.getString(0));
            }
            c.close();
        } catch (Exception e) {
            Logger.error("getUser", e);
        } finally {
            close();
        }
        return user;
    }

    public boolean userExists(long id) {
        boolean exists = false;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.query(TABLE, new String[] {COL_ID}, COL_ID + " = ?",
                    new String[] {String.valueOf(id)}, null, null, null);
            // Only the id column is selected, so existence is the row count, without inflating any
            // user.
            exists = c.getCount() > 0;
            c.close();
        } catch (Exception e) {
            Logger.error("userExists", e);
        } finally {
            close();
        }
        return exists;
    }

    /**
     * Stores the user, replacing any row with the same id.
     */
    public void insertUser(User user) {
        ArrayList<User> users = new ArrayList<User>();
        users.add(user);
        insertAllUsers(users);
    }

    /**
     * An update is the same replacing insert, so updating a user that is not stored adds it.
     */
    public void updateUser(User user) {
        insertUser(user);
    }

    public void insertAllUsers(ArrayList<User> users) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // One transaction covers the whole batch. If any row throws, the finally ends the
            // transaction without setTransactionSuccessful, every row of the batch is rolled back,
            // and the outer catch logs the error.
            db.beginTransaction();
            try {
                for (User user : users) {
                    ContentValues values = new ContentValues();
                    values.put(COL_ID, user.getId());
                    // Without a match date the column is left out of the values. Since
                    // CONFLICT_REPLACE rewrites the whole row, storing a user again without one
                    // clears an earlier match date.
                    if (user.getMatchData() != null && user.getMatchData().getMatchDate() != null) {
                        values.put(COL_MATCH_DATE, user.getMatchData().getMatchDate().getTime());
                    }
                    // deepSerialize also writes the user's collections, which flexjson's plain
                    // serialize would leave out.
                    values.put(COL_USER, new JSONSerializer().deepSerialize(user));
                    db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Logger.error("insertAllUsers", e);
        } finally {
            close();
        }
    }

    public void deleteUser(long id) {
        try {
            getWritableDatabase().delete(TABLE, COL_ID + " = ?", new String[] {String.valueOf(id)});
        } catch (Exception e) {
            Logger.error("deleteUser", e);
        } finally {
            close();
        }
    }

    public void deleteAllUsers() {
        try {
            getWritableDatabase().delete(TABLE, null, null);
        } catch (Exception e) {
            Logger.error("deleteAllUsers", e);
        } finally {
            close();
        }
    }

    /**
     * A page of the viewed matches, the most recently viewed first.
     */
    public ArrayList<User> getMatches(int limit, int offset) {
        ArrayList<User> users = new ArrayList<User>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Ties on the match date fall back to ascending id, so pages keep a fixed order; for
            // example, limit 20 with offset 40 returns the third page of twenty.
            Cursor c = db.rawQuery("SELECT " + COL_USER + " FROM " + TABLE + " WHERE " + COL_MATCH_DATE
                    + " IS NOT NULL ORDER BY " + COL_MATCH_DATE + " DESC, " + COL_ID + " LIMIT ? OFFSET ?",
                    new String[] {String.valueOf(limit), String.valueOf(offset)});
            while (c.moveToNext()) {
                users.add(inflateUser(c.getString(0)));
            }
            c.close();
        } catch (Exception e) {
            Logger.error("getMatches", e);
        } finally {
            close();
        }
        return users;
    }
}
