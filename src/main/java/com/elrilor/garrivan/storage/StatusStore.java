/*
 * Keeps status rows, each a provider with a date and an added time, in the status table through
 * the database shared via DataHelper. Static helpers fetch the single instance and delegate to it.
 * queryByDate returns an open cursor that the caller must close.
 */
package com.elrilor.garrivan.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StatusStore
{
    /**
     * The static readers rely on this index order: 0 _id, 1 provider, 2 date, 3 added.
     */
    private static final String columns[] = {
        "_id", "provider", "date", "added"
    };
    private static StatusStore instance;
    protected SQLiteDatabase database;
    private DataHelper helper;

    private StatusStore(Context context)
    {
        helper = DataHelper.getInstance(context);
        database = helper.getDatabase();
    }

    /**
     * Reads index 3, so the cursor must come from queryDate and sit on a row.
     */
    public static int getAddedTime(Cursor cursor)
    {
        return cursor.getInt(3);
    }

    public static Cursor queryByDate(Context context, int date)
    {
        return getInstance(context).queryDate(date);
    }

    public static StatusStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new StatusStore(context);
        }
        return instance;
    }

    static void createTable(SQLiteDatabase sqlitedatabase)
    {
        sqlitedatabase.execSQL("create table status ( _id integer primary key autoincrement, provider text not null, date integer, added integer );");
    }

    public static String getProvider(Cursor cursor)
    {
        return cursor.getString(1);
    }

    public static void deleteOtherDates(Context context, int date)
    {
        getInstance(context).deleteOtherDates(date);
    }

    public Cursor queryDate(int date)
    {
        return database.query("status", columns, "date = " + date, null, null, null, null);
    }

    public boolean deleteById(long id)
    {
        return database.delete("status", "_id=" + id, null) > 0;
    }

    /**
     * Selects rows whose date differs from the given one and deletes each by _id. Example: rows
     * dated 5, 6 and 6 with date 6 remove only the first. Rows with a NULL date fail the != test
     * and stay.
     */
    public void deleteOtherDates(int date)
    {
        Cursor cursor = null;

        try {

            cursor = database.query("status", columns, "date != " + date, null, null, null, null);
            if (cursor != null)
            {
                while (cursor.moveToNext()) 
                {
                    deleteById(cursor.getLong(0));
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }
}
