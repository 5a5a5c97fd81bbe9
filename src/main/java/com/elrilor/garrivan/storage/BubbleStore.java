/*
 * Wraps the pluginbubbles table through one shared instance that writes via the database
 * DataHelper opens, offering insert, lookup by name, update by row id and removal of all rows.
 * DataHelper calls createTable when the database is first made or upgraded from below version 3.
 * Grouped writes follow the SQLiteDatabase pattern: beginTransaction, then
 * setTransactionSuccessful, then endTransaction in a finally block.
 */
package com.elrilor.garrivan.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BubbleStore
{
    /**
     * Projection order fixes cursor indices for callers of findByName: 0 is _id, 1 name, on
     * through 7 expire_time.
     */
    private static final String columns[] = {
        "_id", "name", "bubbleid", "groupid", "status", "data", "create_time", "expire_time"
    };
    private static BubbleStore instance;
    protected SQLiteDatabase database;
    private DataHelper helper;

    private BubbleStore(Context context)
    {
        helper = DataHelper.getInstance(context);
        database = helper.getDatabase();
    }

    /**
     * The first Context passed creates the instance. Later calls return that same instance and
     * ignore their argument.
     */
    public static BubbleStore getInstance(Context context)
    {
        if (instance == null)
        {
        	instance = new BubbleStore(context);
        }
        return instance;
    }

    static void createTable(SQLiteDatabase sqlitedatabase)
    {
        sqlitedatabase.execSQL("create table pluginbubbles ( _id integer primary key autoincrement, name text, bubbleid text, groupid text, status integer, data text, create_time integer, expire_time integer );");
    }

    public long insertBubble(ContentValues contentvalues)
    {
        return database.insert("pluginbubbles", null, contentvalues);
    }

    public Cursor findByName(String name)
    {
        return database.query("pluginbubbles", columns, "name = ?", new String[] {
            name
        }, null, null, null);
    }

    public void beginTransaction()
    {
        database.beginTransaction();
    }

    public boolean updateBubble(long id, ContentValues contentvalues)
    {
        // True when at least one row with this _id changed, and false when none matched.
        return database.update("pluginbubbles", contentvalues, "_id=" + id, null) > 0;
    }

    public void endTransaction()
    {
        database.endTransaction();
    }

    public void setTransactionSuccessful()
    {
        database.setTransactionSuccessful();
    }

    public void deleteAll()
    {
        database.delete("pluginbubbles", null, null);
    }
}
