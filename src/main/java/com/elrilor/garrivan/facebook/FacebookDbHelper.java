/*
 * Lazily creates one process-wide open helper for facebook.db at schema version 2 and keeps a
 * single writable handle for reuse. Table creation and migration are handed to FriendStore.
 */
package com.elrilor.garrivan.facebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FacebookDbHelper extends SQLiteOpenHelper
{
    public static String[] DEFAULT_PROJECTION = new String[] {"_id"};
    
    private static FacebookDbHelper instance;
    private SQLiteDatabase database;

    public static FacebookDbHelper getInstance(Context context)
    {
        if (instance == null)
        {
            // Only the first caller's Context is used; contexts passed later are ignored.
            instance = new FacebookDbHelper(context, "facebook.db", 2);
        }
        
        return instance;
    }
    
    private FacebookDbHelper(Context context, String name, int version)
    {
        super(context, name, null, version);
    }
    
    public SQLiteDatabase getDatabase()
    {
        if (database == null)
        {
            // The first open may create or upgrade the file, which runs onCreate or onUpgrade
            // below before the handle returns.
            database = getWritableDatabase();
        }
        return database;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        FriendStore.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        FriendStore.upgradeTable(db, oldVersion, newVersion);
    }
}
