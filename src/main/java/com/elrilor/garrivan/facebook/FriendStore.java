/*
 * Keeps per-friend counters in the friends table: items received, times shown, clicked and
 * removed, last shown time, and a level that new rows start at 50. Static helpers fetch the
 * singleton, run a single-row query and read columns by their index in COLUMNS. Each helper closes
 * its cursor in a finally block. addReceivedCount and updateStats read the stored counts and write
 * back the sums. createTable and upgradeTable are invoked by FacebookDbHelper when the database is
 * created or upgraded.
 */
package com.elrilor.garrivan.facebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

@SuppressWarnings("boxing")
public class FriendStore
{
    private static FriendStore instance;
    
    public final static String TABLE_NAME = "friends";
    
    /**
     * Helpers read by position in this array: 0 _id, 1 name, 3 received, 4 shown, 5 clicked, 6
     * removed, 7 time_last_shown, 8 level. Reordering it breaks every getInt and getString call
     * below.
     */
    private final static String[] COLUMNS = new String[] { "_id", "name", "facebook_id", "received", "shown", "clicked", "removed", "time_last_shown", "level" };
    
    private FacebookDbHelper dbHelper;
    protected SQLiteDatabase database;
    
    public static FriendStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FriendStore(context);
        }
        
        return instance;
    }

    /**
     * Matches the friend by facebook_id and returns its row id. An existing row gets received
     * increased by count. Otherwise a new row is inserted with level 50, and insert's result is
     * returned, which is -1 if the insert fails.
     */
    public static long addReceivedCount(Context context, String name, String facebook_id, int count)
    {
        FriendStore store = getInstance(context);
        
        Cursor c = null;
        try 
        {
            c = store.queryByFacebookId(facebook_id);
            if (c != null && c.moveToFirst())
            {
                // Example: a stored received of 3 plus count 2 writes 5. The name argument is
                // ignored for an existing row.
                count += c.getInt(3);
                ContentValues values = new ContentValues();
                values.put("received", count);
                long id = c.getLong(0);
                store.updateById(id, values);
                return id;
            }
            else
            {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("facebook_id", facebook_id);
                values.put("received", count);
                values.put("level", 50);
                return store.insertFriend(values);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }
    
    /**
     * Adds the deltas to shown, clicked and removed for row id; an unknown id changes nothing.
     */
    public static void updateStats(Context context, long id, int shown, int clicked, int removed, long timeLastShown)
    {
        FriendStore store = FriendStore.getInstance(context);

        Cursor cursor = null;
        try
        {
            cursor = store.queryById(id);
            if (cursor != null && cursor.moveToFirst())
            {
                int shownCount = cursor.getInt(4) + shown;
                int clickedCount = cursor.getInt(5) + clicked;
                int removedCount = cursor.getInt(6) + removed;

                ContentValues values = new ContentValues();
                values.put("shown", shownCount);
                values.put("clicked", clickedCount);
                values.put("removed", removedCount);
                // A timeLastShown of 0 keeps the stored time instead of overwriting it.
                if (timeLastShown != 0)
                {
                    values.put("time_last_shown", timeLastShown);
                }
                store.updateById(id, values);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns null both when no cursor comes back and when no row has this id.
     */
    public static String getName(Context context, long id)
    {
        FriendStore store = getInstance(context);
        Cursor cursor = null;
        try
        {
            cursor = store.queryById(id);
            if (cursor == null) return null;
            if (!cursor.moveToFirst())
            {
                return null;
            }
            return cursor.getString(1);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
    
    /**
     * A missing row yields 50, the same level addReceivedCount gives new rows.
     */
    public static int getLevel(Context context, long id)
    {
        FriendStore store = getInstance(context);
        Cursor cursor = null;
        try
        {
            cursor = store.queryById(id);
            if (cursor == null) return 50;
            if (!cursor.moveToFirst())
            {
                return 50;
            }
            return cursor.getInt(8);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    public static long getLastShownTime(Context context, long id)
    {
        FriendStore store = getInstance(context);
        Cursor cursor = null;
        try
        {
            cursor = store.queryById(id);
            if (cursor == null) return 0;
            // A row whose time_last_shown is still NULL, such as one just made by
            // addReceivedCount, reports 0 like a missing row.
            if (!cursor.moveToFirst() || cursor.isNull(7))
            {
                return 0;
            }
            return cursor.getLong(7);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
    
    /**
     * Every instance method runs through this one shared writable handle.
     */
    private FriendStore(Context context)
    {
        dbHelper = FacebookDbHelper.getInstance(context);
        database = dbHelper.getDatabase();
    }
    
    static void createTable(SQLiteDatabase db)
    {
        db.execSQL(
            "create table friends (" +
            " _id integer primary key autoincrement," +
            " name text not null," +
            " facebook_id text," +
            " received integer," +
            " shown integer," +
            " clicked integer," +
            " removed integer," +
            " time_last_shown integer," +
            " level integer" +
            " );");
    }
    
    /**
     * Only the 1-to-2 step exists, adding received and time_last_shown; any other version pair
     * leaves the table as it is.
     */
    static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion == 1 && newVersion == 2)
        {
            db.execSQL("alter table friends add column received integer");
            db.execSQL("alter table friends add column time_last_shown integer");
        }
    }
    
    public long insertFriend(ContentValues values)
    {
        return database.insert(TABLE_NAME, null, values);
    }
    
    public Cursor queryFriends()
    {
        // Returns every friend with all COLUMNS, sorted by name.
        return database.query(TABLE_NAME, COLUMNS, null, null, null, null, "name ASC");
    }
    
    public Cursor queryById(long id)
    {
        // id is a long, so the concatenated where clause holds only digits.
        return database.query(TABLE_NAME, COLUMNS, "_id=" + id, null, null, null, null);
    }
    
    public Cursor queryByFacebookId(String id)
    {
        // The Facebook id is bound as a selection argument rather than pasted into the SQL.
        return database.query(TABLE_NAME, COLUMNS, "facebook_id= ?", new String[] {id}, null, null, null);
    }
    
    public void setLevel(long id, int level)
    {
        ContentValues values = new ContentValues();
        values.put("level", level);
        updateById(id, values);
    }
    
    public boolean updateById(long id, ContentValues values)
    {
        // True when at least one row changed, so false means no row has that id.
        return database.update(TABLE_NAME, values, "_id=" + id, null) > 0;
    }
}
