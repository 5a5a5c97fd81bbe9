/*
 * Stores plugin records in the plugins table, each with a wait time, a default wait, a last start
 * time, bit flags and a row position. Static helpers take a Context, fetch the shared instance,
 * find the record by _id or class, and read or write columns through the instance's query and
 * update methods. Lookups that read a single value close their cursor in a finally block and
 * return a fallback value when no row matches.
 */
package com.elrilor.garrivan.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PluginStore
{
    /**
     * The readers below index cursors by this order: 0 _id, 1 name, 2 package, 3 class, 4 wait, 5
     * laststart, 6 flags, 7 row, 8 defaultwait.
     */
    private static final String columns[] = {
        "_id", "name", "package", "class", "wait", "laststart", "flags", "row", "defaultwait"
    };
    private static PluginStore instance;
    protected SQLiteDatabase database;
    private DataHelper helper;

    private PluginStore(Context context)
    {
        helper = DataHelper.getInstance(context);
        database = helper.getDatabase();
    }

    public static int getDefaultWait(Context context, long id)
    {
        PluginStore pluginstore = getInstance(context);
        Cursor cursor = null;
        try
        {
            cursor = pluginstore.queryById(id);
            if (cursor == null) return -1;
            if (!cursor.moveToFirst()) return -1;
            // Rows that existed before the upgrade to version 4 hold NULL in defaultwait. In that
            // case the current wait is copied in and returned. Example: wait 30 with defaultwait
            // NULL writes defaultwait 30 and returns 30. A missing id returns -1.
            if (cursor.isNull(8))
            {
                int wait = cursor.getInt(4);
                ContentValues contentvalues = new ContentValues();
                contentvalues.put("defaultwait", Integer.valueOf(wait));
                pluginstore.updatePlugin(id, contentvalues);
                return wait;
            } else
            {
                return cursor.getInt(8);
            }
        } finally{
        	if(cursor != null) {
        		cursor.close();
        	}
        }
    }

    /**
     * Sets or clears the mask bits in flags and returns the new flags. It returns 0 when no row
     * has this id, which matches a row whose bits are all clear.
     */
    private static int updateFlags(Context context, long id, int mask, boolean enabled)
    {
        PluginStore pluginstore = getInstance(context);
        Cursor cursor = null;
        try
        {

            cursor = pluginstore.queryById(id);
            if (cursor == null) return 0;
            if (!cursor.moveToFirst()) return 0;
            int oldFlags = cursor.getInt(6);
            int newFlags;
            // Example with mask 1: flags 2 with enabled true gives 2|1 = 3. Flags 3 with enabled
            // false gives 3 & ~1 = 2, and other bits stay as they were.
            if (enabled)
            {
                newFlags = oldFlags | mask;
            } else
            {
                newFlags = oldFlags & ~mask;
            }
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("flags", Integer.valueOf(newFlags));
            pluginstore.updatePlugin(id, contentvalues);
            return newFlags;
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        }
    }

    public static int setEnabled(Context context, long id, boolean isEnabled)
    {
        return updateFlags(context, id, 1, isEnabled);
    }

    /**
     * Inserts or updates the record found by className and returns its _id. A failed insert
     * returns -1 from SQLiteDatabase.insert.
     */
    public static long savePlugin(Context context, String name, String packageName, String className, int waitTime, boolean hasSettings, boolean isEnabled)
    {
        long id = getIdByClass(context, className);
        PluginStore pluginstore = getInstance(context);
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("name", name);
        contentvalues.put("package", packageName);
        contentvalues.put("class", className);
        contentvalues.put("laststart", Integer.valueOf(0));
        // Value 2 marks settings and value 1 marks enabled: hasSettings true with isEnabled false
        // gives 2, and both true gives 3. Every save resets laststart to 0.
        contentvalues.put("flags", Integer.valueOf((hasSettings ? 2 : 0) | (isEnabled ? 1 : 0)));
        if (id == -1L)
        {
            contentvalues.put("wait", Integer.valueOf(waitTime));
            contentvalues.put("defaultwait", Integer.valueOf(waitTime));
            contentvalues.put("row", Integer.valueOf(0));
            id = pluginstore.insertPlugin(contentvalues);
        } else
        {
            // For an existing row, wait and defaultwait are overwritten only when the plugin is
            // enabled, so a disabled plugin keeps its stored times. Row is left unchanged for
            // existing records.
            if (isEnabled)
            {
                contentvalues.put("wait", Integer.valueOf(waitTime));
                contentvalues.put("defaultwait", Integer.valueOf(waitTime));
            }
            pluginstore.updatePlugin(id, contentvalues);
        }
        return id;
    }

    /**
     * Created from the first Context passed, and later arguments are ignored. Creating it opens
     * the shared database through DataHelper.
     */
    public static PluginStore getInstance(Context context)
    {
        if (instance == null)
        {
        	instance = new PluginStore(context);
        }
        return instance;
    }

    public static void setWaitTime(Context context, long id, int waitTime)
    {
        PluginStore pluginstore = getInstance(context);
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("wait", Integer.valueOf(waitTime));
        pluginstore.updatePlugin(id, contentvalues);
    }

    /**
     * The cursor must sit on a plugins row with _id at index 0, as from queryAll or queryById.
     */
    public static void setLastStart(Context context, Cursor cursor, long lastStart)
    {
        PluginStore pluginstore = getInstance(context);
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("laststart", Long.valueOf(lastStart));
        pluginstore.updatePlugin(cursor.getLong(0), contentvalues);
    }

    /**
     * The name is matched against the class column by getIdByClass. When no row matches, nothing
     * is written.
     */
    public static void resetLastStartByName(Context context, String name)
    {
        long id = getIdByClass(context, name);
        if (id != -1L)
        {
            resetLastStart(context, id);
        }
    }

    static void createTable(SQLiteDatabase sqlitedatabase)
    {
        sqlitedatabase.execSQL("create table plugins ( _id integer primary key autoincrement, name text, package text, class text, wait integer, laststart integer, flags integer, row integer, defaultwait integer );");
    }

    /**
     * Any database older than 4 gets the two columns that version 4 added. Existing rows hold NULL
     * in both new columns, and getDefaultWait fills defaultwait later.
     */
    static void upgradeTable(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
    {
        if (oldVersion < 4)
        {
            sqlitedatabase.execSQL("alter table plugins add column row integer");
            sqlitedatabase.execSQL("alter table plugins add column defaultwait integer");
        }
    }

    /**
     * Only the value 1 bit counts: flags 3 is enabled and flags 2 is not.
     */
    public static boolean hasEnabledBit(int flags)
    {
        return (flags & 1) == 1;
    }

    /**
     * Reads flags at index 6, so the cursor must use this class's projection and sit on a row.
     */
    public static boolean isEnabled(Cursor cursor)
    {
        return hasEnabledBit(cursor.getInt(6));
    }

    public static int getWait(Context context, long id)
    {
        PluginStore pluginstore = getInstance(context);
        Cursor cursor = null;
        try 
        {
            cursor = pluginstore.queryById(id);
            if (cursor == null) return -1;

            if (!cursor.moveToFirst()) return -1;
            
            return cursor.getInt(4);
        } finally{
        	if(cursor != null) {
        		cursor.close();
        	}
        }
    }

    /**
     * Returns the _id of the first row whose class matches, or -1 when none does.
     */
    public static long getIdByClass(Context context, String className)
    {
        PluginStore pluginstore = getInstance(context);
        Cursor cursor = null;
        try
        {
            cursor = pluginstore.queryByClass(className);
            if (cursor == null)
            {
                return -1L;
            }
            if (!cursor.moveToFirst())
            {
                return -1L;
            } else
            {
                return cursor.getLong(0);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes row only after confirming that a record with this id exists; otherwise nothing is
     * written.
     */
    public static void setRow(Context context, long id, int row)
    {
        PluginStore pluginstore = getInstance(context);
        Cursor cursor = null;
        try 
        {
            cursor = pluginstore.queryById(id);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put("row", Integer.valueOf(row));
                    pluginstore.updatePlugin(id, contentvalues);
                }
            }
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        }
    }

    public static void resetLastStart(Context context, long id)
    {
        PluginStore pluginstore = getInstance(context);
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("laststart", Integer.valueOf(0));
        pluginstore.updatePlugin(id, contentvalues);
    }

    public static int getRow(Context context, long id)
    {
        PluginStore pluginstore = getInstance(context);
        Cursor cursor = null;
        try 
        {
            cursor = pluginstore.queryById(id);
            // A missing id returns 0, the same value a new record gets from savePlugin.
            if (cursor == null ||  !cursor.moveToFirst()) return 0;
            
            return cursor.getInt(7);
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        }
    }

    public long insertPlugin(ContentValues contentvalues)
    {
        return database.insert("plugins", null, contentvalues);
    }

    public Cursor queryAll()
    {
        return database.query("plugins", columns, null, null, null, null, null);
    }

    public Cursor queryById(long id)
    {
        return database.query("plugins", columns, "_id = " + id, null, null, null, null);
    }

    /**
     * The class name goes in as a bound argument, so its characters are matched literally.
     */
    public Cursor queryByClass(String name)
    {
        return database.query("plugins", columns, "class = ?", new String[] {
            name
        }, null, null, null);
    }

    public boolean updatePlugin(long id, ContentValues contentvalues)
    {
        return database.update("plugins", contentvalues, "_id=" + id, null) > 0;
    }

    /**
     * Returns laststart from index 5 of the first row with this class, or 0 when none matches.
     */
    public int getLastStartByClass(String name)
    {
        Cursor cursor = null;
        try 
        {
            cursor = queryByClass(name);
            if (cursor == null)
            {
                return 0;
            }
            if (!cursor.moveToFirst())
            {
                return 0;
            } else
            {
                return cursor.getInt(5);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean deleteById(long id)
    {
        return database.delete("plugins", "_id=" + id, null) > 0;
    }
}
