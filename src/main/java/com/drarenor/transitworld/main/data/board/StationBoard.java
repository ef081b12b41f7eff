/*
 * Mutable board for one stop: a factory fills identity, place and either a realtime flag or line
 * names and colours, callers append to arrivals, and prepare passes the board to
 * TransitUtils.refreshArrivals, which fills directedArrivals.
 */
package com.drarenor.transitworld.main.data.board;

import com.drarenor.transitworld.main.service.TransitUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

/** The arrivals at one stop, with the stop's place and the lines that serve it. */
public class StationBoard {
    public String id;
    public String name;
    /**
     * A string, not a number; nothing here computes it.
     */
    public String distance;
    public String description;
    public double latitude;
    public double longitude;
    public boolean realtime;
    public String[] names;
    public int[] colors;
    /**
     * Final: callers add to this list; it is never replaced.
     */
    public final List<Arrival> arrivals = new ArrayList<>();
    /** The first arrival for each line and destination, keyed by line. */
    public final Multimap<String, Arrival> directedArrivals = ArrayListMultimap.create();
    public boolean complete;
    /**
     * Neither flag is set here; TransitUtilsTest expects hasArrivals true after
     * buildStationBoards.
     */
    public boolean hasArrivals;

    public static StationBoard create(String id, String name, String distance, String description,
                                      double latitude, double longitude, boolean realtime) {
        StationBoard board = new StationBoard();
        board.id = id;
        board.name = name;
        board.distance = distance;
        board.description = description;
        board.latitude = latitude;
        board.longitude = longitude;
        board.realtime = realtime;
        return board;
    }

    public static StationBoard create(String id, String name, String distance, String description,
                                      double latitude, double longitude, String[] names, int[] colors) {
        // Boards built with names and colours always have realtime false.
        StationBoard board = create(id, name, distance, description, latitude, longitude, false);
        board.names = names;
        board.colors = colors;
        return board;
    }

    /** Groups the arrivals by line and destination. */
    public void prepare() {
        TransitUtils.refreshArrivals(this);
    }
}
