package com.drarenor.transitworld.main;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class RequestSigner {
    private static final String CITY = "melbourne";

    /**
     * The city's file with the given extension, beside the database that DatabaseHelper keeps:
     * {@code <external files>/melbourne/melbourne<extension>}.
     */
    public static File resolveFile(Context context, String extension) {
        // E.g. extension ".gtfs.db" gives <external files>/melbourne/melbourne.gtfs.db, the file
        // FeedWriter writes.
        return new File(context.getExternalFilesDir(CITY), CITY + extension);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
