/*
 * Opens data.db at schema version 4 as one shared helper and hands its writable database to the
 * three store classes. On first creation it builds all three tables. On upgrade it lets
 * PluginStore add its newer columns, and it creates the bubble and status tables only for
 * databases older than version 3.
 */
package com.elrilor.garrivan.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataHelper extends SQLiteOpenHelper
{

    public static String columns[] = {
        "_id"
    };
    private static DataHelper instance = null;
    private SQLiteDatabase database;

    private DataHelper(Context context, String name, int version)
    {
        super(context, name, null, version);
    }

    public static DataHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DataHelper(context, "data.db", 4);
        }
        return instance;
    }

    /**
     * A null value becomes an explicit NULL entry for the key, so an update through these values
     * sets that column to NULL.
     */
    public static void putNullableString(ContentValues contentvalues, String key, String value)
    {
        if (value == null)
        {
            contentvalues.putNull(key);
        } else
        {
            contentvalues.put(key, value);
        }
    }

    /**
     * Opens the writable database on the first call and returns the same handle afterwards, so
     * every store shares one connection.
     */
    public SQLiteDatabase getDatabase()
    {
        if (database == null)
        {
            database = getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase sqlitedatabase)
    {
        PluginStore.createTable(sqlitedatabase);
        BubbleStore.createTable(sqlitedatabase);
        StatusStore.createTable(sqlitedatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
    {
        PluginStore.upgradeTable(sqlitedatabase, oldVersion, newVersion);
        if (oldVersion < 3)
        {
            BubbleStore.createTable(sqlitedatabase);
            StatusStore.createTable(sqlitedatabase);
        }
    }
}
