/*
 * Keeps a per-friend record in the SQLite table "friends": a name, a twitter id, a received count,
 * display, click and remove counters, the last-shown time and a level. Each static helper gets the
 * shared instance, runs a query by row id or twitter id, reads values by position in the columns
 * array, and writes changes back through update or insert. Each helper closes its cursor in a
 * finally block, even on an early return. createTable and upgradeTable create and migrate the
 * schema on a SQLiteDatabase passed in by the caller.
 */
package com.elrilor.garrivan.twitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FriendDatabase {
    /**
     * The order here fixes the cursor indexes used below: 0 _id, 3 received, 4 shown, 5 clicked, 6
     * removed, 7 time_last_shown, 8 level. Reordering it breaks every getInt or getLong by
     * position.
     */
    static private final String[] columns = { "_id", "name", "twitter_id", "received", "shown", "clicked", "removed", "time_last_shown", "level" } ;
    static final String TABLE_NAME = "friends";
    static private FriendDatabase instance = null;

    private TwitterDbHelper dbHelper;
    protected SQLiteDatabase database;

    /**
     * Adds amount to the received count of the row with this twitterId, or inserts a new row if
     * there is none, and returns the row id. For example, a stored received of 4 and an amount of
     * 3 gives 7. Only the first matching row is updated.
     */
    static public long recordReceived(Context c, String name, String twitterId, int amount) {
        FriendDatabase db = FriendDatabase.getInstance(c);

        Cursor cursor = null;
        try {
            cursor = db.queryByTwitterId(twitterId);
            if (cursor != null && cursor.moveToFirst()) {
                int received = cursor.getInt(3) + amount;
                ContentValues values = new ContentValues();
                values.put("received", received);

                long id = cursor.getLong(0);
                db.update(id, values);
                return id;
            } else {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("twitter_id", twitterId);
                values.put("received", amount);
                values.put("level", 50);
                // SQLiteDatabase.insert returns -1 when the insert fails, so callers can get -1
                // here instead of a row id.
                return db.insert(values);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    static public String getName(Context c, long recordId) {
        FriendDatabase db = FriendDatabase.getInstance(c);
        Cursor cursor = null;
        try {
            cursor = db.queryById(recordId);
            if (cursor == null) {
                return null;
            } else if (!cursor.moveToFirst()) {
                return null;
            } else {
                // Column 1 is name.
                return cursor.getString(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * The display, click and remove arguments are deltas that are added to the stored counts. For
     * example, stored shown 10 with displays 2 becomes 12. If no row has friendId, nothing is
     * written.
     */
    static public void updateCounters(Context c, long friendId, int displays, int clicks,
            int removes, long showTime) {
        FriendDatabase db = FriendDatabase.getInstance(c);
        Cursor cursor = null;
        try {
            cursor = db.queryById(friendId);

            if (cursor != null && cursor.moveToFirst()) {
                displays += cursor.getInt(4);
                clicks += cursor.getInt(5);
                removes += cursor.getInt(6);

                ContentValues values = new ContentValues();
                values.put("shown", displays);
                values.put("clicked", clicks);
                values.put("removed", removes);
                // A showTime of 0 means "no new time", so the stored time_last_shown is kept.
                if (showTime != 0) {
                    values.put("time_last_shown", showTime);
                }
                db.update(friendId, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " ( _id integer primary key autoincrement, name text not null, twitter_id text, received integer, shown integer, clicked integer, removed integer, time_last_shown integer, level integer );");
    }

    static public long getTimeLastShown(Context c, long recordId) {
        FriendDatabase db = FriendDatabase.getInstance(c);
        Cursor cursor = null;
        try {
            cursor = db.queryById(recordId);
            if (cursor == null) {
                return 0;
            } else if (!cursor.moveToFirst()) {
                return 0;
            } else if (cursor.isNull(7)) {
                return 0;
            } else {
                return cursor.getLong(7);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    static public int getLevel(Context c, long recordId) {
        FriendDatabase db = FriendDatabase.getInstance(c);
        Cursor cursor = null;
        try {
            cursor = db.queryById(recordId);
            if (cursor == null) {
                // 50 matches the level given to new rows in recordReceived.
                return 50;
            } else if (!cursor.moveToFirst()) {
                return 50;
            } else {
                return cursor.getInt(8);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only the step from version 1 to 2 is handled, by adding the received and time_last_shown
     * columns. Any other pair, such as 1 to 3, leaves the table as it is.
     */
    static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("alter table " + TABLE_NAME + " add column received integer");
            db.execSQL("alter table " + TABLE_NAME + " add column time_last_shown integer");
        }
    }

    /**
     * Creates the single instance on the first call and returns it on every later call, whatever
     * context is passed.
     */
    static public FriendDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new FriendDatabase(context);
        }
        return instance;
    }
    
    private FriendDatabase(Context context) {
        dbHelper = TwitterDbHelper.getInstance(context);
        database = dbHelper.getDatabase();
    }

    public long insert(ContentValues values) {
        return database.insert(TABLE_NAME, null, values);
    }

    public Cursor queryFriends() {
        return database.query(TABLE_NAME, columns, null, null, null, null, "name ASC");
    }

    /**
     * The id is a long, so joining it into the where clause can only produce a numeric comparison.
     */
    public Cursor queryById(long _id) {
        return database.query(TABLE_NAME, columns, "_id=" + _id, null, null, null, null);
    }

    /**
     * The twitter id is passed as a bound argument, not joined into the SQL.
     */
    public Cursor queryByTwitterId(String twitter_id) {
        return database.query(TABLE_NAME, columns, "twitter_id= ?", new String[] { twitter_id }, null, null, null);
    }

    public void setLevel(long _id, int level) {
        ContentValues values = new ContentValues();
        values.put("level", level);
        update(_id, values);
    }

    /**
     * Returns true when at least one row with this _id was changed.
     */
    public boolean update(long _id, ContentValues values) {
        return database.update(TABLE_NAME, values, "_id=" + _id, null) > 0;
    }
}
