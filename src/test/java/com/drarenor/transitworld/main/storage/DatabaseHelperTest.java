package com.drarenor.transitworld.main.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    @Test
    public void createsTheCityDatabaseWithItsTables() {
        Context context = RuntimeEnvironment.getApplication();
        // Expected location is a city-named folder under external files, holding the city name
        // plus .db.
        File file = new File(context.getExternalFilesDir("melbourne"), "melbourne.db");

        SQLiteDatabase db = new DatabaseHelper(context, "melbourne").getWritableDatabase();
        try {
            assertTrue(file.isFile());
            assertEquals(file.getPath(), db.getPath());
            assertEquals(Arrays.asList("id", "stationId", "jsonData"), columns(db, "departures"));
            assertEquals(Arrays.asList("id", "deltaId", "deltaData"), columns(db, "deltas"));
        } finally {
            // Closing in finally releases the database handle even when an assertion fails.
            db.close();
        }
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        // Ordering by cid gives declaration order, and an absent table yields an empty list, so
        // the equality check fails.
        try (Cursor cursor = db.rawQuery("SELECT name FROM pragma_table_info(?) ORDER BY cid", new String[]{table})) {
            while (cursor.moveToNext())
                columns.add(cursor.getString(0));
        }
        return columns;
    }
}
