package com.drarenor.transitworld.main.storage;

public class StorageUtils {
    public static class ColorParser {
        /** Reads back a colour stored as its decimal string, as StopSearch.offlineDepartures keeps it. */
        public static int parseColor(String color) {
            // Takes only decimal digits with an optional sign; "#RRGGBB" throws
            // NumberFormatException.
            return Integer.parseInt(color);
        }
    }
}
