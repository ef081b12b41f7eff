/*
 * Opens a per-city SQLite database, named after the city with a .db suffix, inside the app's
 * external files directory for that city, at schema version 1. On creation it makes two tables,
 * each with an integer primary key and two text columns: departures holds a station id with its
 * JSON data, and deltas holds a delta id with its data. Both statements use IF NOT EXISTS, so
 * existing tables are left alone.
 */
package com.drarenor.transitworld.main.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DEPARTURE_TABLE_NAME = "departures";

    private static final String KEY_ID = "id";


    private static final String STATION_COLUMN_ID = "stationId";

    private static final String DEPARTURE_JSON_NAME = "jsonData";

    private static final String DELTA_TABLE_NAME = "deltas";

    private static final String DELTA_COLUMN_ID = "deltaId";

    private static final String DELTA_DATA = "deltaData";

    public DatabaseHelper(Context context, String city) {
        super(context, context.getExternalFilesDir(city) + "/" + city + ".db", null, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String CREATE_DEPARTURE_TABLE = "CREATE TABLE IF NOT EXISTS " +  DEPARTURE_TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY," + STATION_COLUMN_ID + " text," + DEPARTURE_JSON_NAME + " text)";
        sqLiteDatabase.execSQL(CREATE_DEPARTURE_TABLE);

        String CREATE_DELTA_TABLE = "CREATE TABLE IF NOT EXISTS " +  DELTA_TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY," + DELTA_COLUMN_ID + " text," + DELTA_DATA + " text)";
        sqLiteDatabase.execSQL(CREATE_DELTA_TABLE);
    }
}
