/*
 * Single shared SQLiteOpenHelper for the "twitter.db" file at schema version 2. Table creation and
 * upgrades are handed to FriendDatabase, and getDatabase opens one writable database that is
 * reused afterwards.
 */
package com.elrilor.garrivan.twitter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton helper for the Twitter friend database.
 */
public class TwitterDbHelper extends SQLiteOpenHelper {

    /**
     * Projection holding only the _id column, for queries that need row ids alone.
     */
    public static String[] idColumns = new String[] { "_id" };

    private static TwitterDbHelper instance;
    private SQLiteDatabase database;

    private TwitterDbHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
    }

    /**
     * The first caller's context builds the instance; later calls return it and ignore their
     * argument.
     */
    public static TwitterDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TwitterDbHelper(context, "twitter.db", 2);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        if (database == null) {
            database = getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        FriendDatabase.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the version above 2 makes the platform call this with the old and new numbers
        // the next time the file is opened.
        FriendDatabase.upgradeTable(db, oldVersion, newVersion);
    }
}
